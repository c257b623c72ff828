package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;

import com.belberen.base.R;
import java.util.ArrayList;

/**
 * Mutable record of one payment transaction. String fields start as null, and most checks here
 * call equals on them, so TransactionType, ResponseCode, EMVRequestData and similar fields must be
 * set before those checks run.
 */
public class Transaction {

    private String      AppVersion,
            E2EKsn,
            EMVRequestData,
            EMVResponseData,
            EMVFallBackIndicator,
            ExpDate,
            FullName,
            GrandTotal,
            InquiryFlag,
            InvoiceNum,
            InvoiceNumPrompt,
            ItemAmount,
            KSN,
            Latitude,
            Longitude,
            MerchantId,
            OrigApprovalCode,
            OrigGrandTotal,
            OrigTransactionId,
            OrigTransactionType,
            PINBlock,
            PosDevId,
            PurchaseCode,
            ReferenceNumber,
            ResponseCode,
            Response,
            SaleAmount,
            SettlementAmount,
            State,
            SubTotal,
            TaxAmount,
            TaxedAmount,
            TerminalId,
            TipAmount,
            Track1Data,
            Track2Data,
            TransactionHash,
            TransactionId,
            TransactionNote,
            TransactionType,
            Version,
            ZipCode;
    private int         PurchaseLevel,
            TaxPercent,
            TipPercent,
            TenderType,
            E2EMode,
            CardPaymentMethod,
            ItemQuantity;
    private boolean     RetryTransaction,
            TaxExempt;
    private ArrayList<TransactionLineItem>  LineItems;
    private int CARD_PAYMENT_METHOD_DEBIT;
    private int CARD_PAYMENT_METHOD_EMVCREDIT;
    private int CARD_PAYMENT_METHOD_EMVDEBIT;

    /**
     * Static, so this flag is shared by every Transaction. The issuer agreement methods read
     * whatever value was set last, by any instance.
     */
    private static boolean IsPinEntered;

    private int cardInputMethod;


    /**
     * Sets the card payment method as a side effect. An empty request leaves it unchanged. Only an
     * empty PINBlock selects EMV credit; any other value, including null, selects EMV debit. A
     * null argument throws on the equals call.
     */
    public void setEMVRequestData(String pEMVRequestData) {
        EMVRequestData = pEMVRequestData;
        if (!EMVRequestData.equals("")) {
            if ("".equals(PINBlock)) {
                CardPaymentMethod = CARD_PAYMENT_METHOD_EMVCREDIT;
            } else {
                CardPaymentMethod = CARD_PAYMENT_METHOD_EMVDEBIT;
            }
        }

    }

    public void setEMVResponseData(String pEMVResponseData) {
        EMVResponseData = pEMVResponseData;
    }

    public void setEMVFallBackIndicator(String pEMVFallBackIndicator) {
        EMVFallBackIndicator = pEMVFallBackIndicator;
    }

    public void setExpDate(String pDate) {
        ExpDate = pDate;
    }

    public void setFullName(String pFullName) {
        FullName = pFullName;
    }

    public void setGrandTotal(String pGrandTotal) {
        GrandTotal = pGrandTotal;
    }

    public void setInquiryFlag(String pInquiryFlag) {
        InquiryFlag = pInquiryFlag;
    }

    public void setInvoiceNum(String pInvoiceNum) {
        InvoiceNum = pInvoiceNum;
    }

    public void setInvoiceNumPrompt(String pInvoceNumPrompt) {
        InvoiceNumPrompt = pInvoceNumPrompt;
    }

    public void setKSN(String pKsn) {
        KSN = pKsn;
    }

    public void setMerchantId(String pMerchantId) {
        MerchantId = pMerchantId;
    }

    public void setOrigApprovalCode(String pOrigApprovalCode) {
        OrigApprovalCode = pOrigApprovalCode;
    }

    public void setOrigGrandTotal(String pOrigGrandTotal) {
        OrigGrandTotal = pOrigGrandTotal;
    }

    public void setOrigTransactionId(String pOrigTransactionId) {
        OrigTransactionId = pOrigTransactionId;
    }

    public void setOrigTransactionType(String pOrigTransactionType) {
        OrigTransactionType = pOrigTransactionType;
    }

    /**
     * EMVRequestData must already be non-null, or this throws. A non-empty PIN block selects debit
     * only when no EMV request data is present, so an EMV payment keeps the method chosen in
     * setEMVRequestData.
     */
    public void setPINBlock(String pPINBlock) {
        PINBlock = pPINBlock;
        if (EMVRequestData.equals("") && !PINBlock.equals("")) {
            CardPaymentMethod = CARD_PAYMENT_METHOD_DEBIT;
        }
    }

    /**
     * Writes the shared static flag, which affects every instance.
     */
    public void setisPinEntered(boolean isPinEntered){
        IsPinEntered = isPinEntered;
    }

    public void setPosDevId(String pDevId) {
        PosDevId = pDevId;
    }

    public void setPurchaseCode(String pPurchaseCode) {
        PurchaseCode = pPurchaseCode;
    }

    public void setPurchaseLevel(int pPurchaseLevel) {
        PurchaseLevel = pPurchaseLevel;
    }

    public void setResponse(String pResponse) {
        Response = pResponse;
    }

    public void setResponseCode(String pResponseCode) {
        ResponseCode = pResponseCode;
    }

    public void setReferenceNumber(String pReferenceNumber) {
        ReferenceNumber = pReferenceNumber;
    }

    public void setRetryTransaction(boolean pRetryTransaction) {
        RetryTransaction = pRetryTransaction;
    }

    public void setItemAmount(String pItemAmount) {
        ItemAmount = pItemAmount;
    }

    public void setItemQuantity(int nQuantity) {
        ItemQuantity = nQuantity;
    }

    public void setSaleAmount(String pSaleAmount) {
        SaleAmount = pSaleAmount;
    }

    public void setSettlementAmount(String pSettledAmount) {
        SettlementAmount = pSettledAmount;
    }

    public void setState(String pState) {
        State = pState;
    }

    public void setSubTotal(String pSubTotal) {
        SubTotal = pSubTotal;
    }

    public void setTaxAmount(String pTaxAmount) {
        TaxAmount = pTaxAmount;
    }

    public void setTaxedAmount(String pTaxedAmount) {
        TaxedAmount = pTaxedAmount;
    }

    public void setTaxExempt(boolean pTaxExempt) {
        TaxExempt = pTaxExempt;
    }

    public void setTaxPercent(int pTaxPercent) {
        TaxPercent = pTaxPercent;
    }

    public void setTipAmount(String pTipAmount) {
        TipAmount = pTipAmount;
    }

    public void setTipPercent(int pTipPercent) {
        TipPercent = pTipPercent;
    }

    public void setTerminalId(String pTerminalId) {
        TerminalId = pTerminalId;
    }

    public void setTrack1Data(String pTrack1Data) {
        Track1Data = pTrack1Data;
    }

    public void setTrack2Data(String pTrack2Data) {
        Track2Data = pTrack2Data;
    }

    public void setTransactionHash(String pTransactionHash) {
        TransactionHash = pTransactionHash;
    }

    public void setTransactionId(String pTransactionId) {
        TransactionId = pTransactionId;
    }

    public void setTransactionNote(String pTransactionNote) {
        TransactionNote = pTransactionNote;
    }

    public void setTransactionType(String pTransactionType) {
        TransactionType = pTransactionType;
    }

    public void setTenderType(int pTenderType) {
        TenderType = pTenderType;
    }

    public void setVersion(String pVersion) {
        Version = pVersion;
    }

    public void setZipCode(String pZipCode) {
        ZipCode = pZipCode;
    }

    public void setLongitude(String pLongitude) {
        Longitude = pLongitude;
    }

    public void setLatitude(String pLatitude) {
        Latitude = pLatitude;
    }

    public void setE2EMode(int pE2EMode) {
        E2EMode = pE2EMode;
    }
    public void setE2EKsn(String pE2EKsn) {
        E2EKsn = pE2EKsn;
    }

    /**
     * Returns "1" whatever the transaction type is.
     */
    public String getACHTransactionTypeIntString() {
        return "1";
    }

    /**
     * "Sale" maps to "1" and "Return" to "2". Any other type gives "". A null TransactionType
     * throws.
     */
    public String getCashTransactionTypeIntString() {
        String  strTranType = "";

        if (TransactionType.equals("Sale"))
            strTranType = "1";
        else if (TransactionType.equals("Return"))
            strTranType = "2";

        return strTranType;
    }



    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String pAppVersion) {
        AppVersion = pAppVersion;
    }

    /**
     * Codes not listed in the switch give "". The same holds for the other AVS and CVV lookups
     * below.
     */
    public static String getAVSResultText_VI(char pAVSResult) {
        String  strResultText = "";

        switch (pAVSResult) {
            case 'A':
                strResultText = "Address matches, ZIP code does not";
                break;
            case 'B':
                strResultText = "Either 5-digit or 9-digit ZIP matches, address does not or not included in request";
                break;
            case 'C':
                strResultText = "Address and ZIP code not verified due to incompatible formats";
                break;
            case 'D':
                strResultText = "Address and ZIP code match";
                break;
            case 'I':
                strResultText = "Address not verified";
                break;
            case 'G':
                strResultText = "Address not verified for International transaction";
                break;
            case 'M':
                strResultText = "Address and ZIP code match";
                break;
            case 'N':
                strResultText = "Neither the ZIP nor the address matches";
                break;
            case 'R':
                strResultText = "Issuer's authorization system is unavailable, try again later";
                break;
            case 'S':
                strResultText = "AVS not supported at this time";
                break;
            case 'U':
                strResultText = "Unable to perform address verification because either address information is unavailable or Issuer does" +
                        "not support AVS";
                break;
            case 'W':
                strResultText = "Not applicable";
                break;
            case 'X':
                strResultText = "Not applicable";
                break;
            case 'Y':
                strResultText = "Address & 5-digit or 9-digit ZIP match";
                break;
            case 'Z':
                strResultText = "Either 5-digit or 9-digit ZIP matches, address does not or not included in request";
                break;
        }

        return strResultText;
    }

    public static String getAVSResultText_MC(char pAVSResult) {
        String  strResultText = "";

        switch (pAVSResult) {
            case 'A':
                strResultText = "Address matches, ZIP code does not";
                break;
            case 'N':
                strResultText = "Neither the ZIP nor the address matches";
                break;
            case 'R':
                strResultText = "Retry, system unable to process";
                break;
            case 'S':
                strResultText = "AVS not supported at this time";
                break;
            case 'U':
                strResultText = "No data from issuer/Authorization system";
                break;
            case 'W':
                strResultText = "For U.S. addresses, 9-digit ZIP code matches, but address does not; for address outside of U.S., the ZIP code matches, " +
                        "address does not";
                break;
            case 'X':
                strResultText = "Exact, all digits match 9-digit ZIP code";
                break;
            case 'Y':
                strResultText = "Exact, all digits match, 5-digit ZIP code";
                break;
            case 'Z':
                strResultText = "5-digit ZIP code matches, but address does not";
                break;
        }

        return strResultText;
    }

    public static String getAVSResultText_AX(char pAVSResult) {
        String  strResultText = "";

        switch (pAVSResult) {
            case 'A':
                strResultText = "Address only is correct";
                break;
            case 'N':
                strResultText = "Neither the ZIP nor the address matches";
                break;
            case 'R':
                strResultText = "System unavailable; retry";
                break;
            case 'S':
                strResultText = "AVS not supported at this time";
                break;
            case 'U':
                strResultText = "The necessary information is not available, account" +
                        "number is neither U.S. nor Canadian";
                break;
            case 'Y':
                strResultText = "Yes, address and ZIP code are both correct";
                break;
            case 'Z':
                strResultText = "ZIP code only is correct";
                break;
        }

        return strResultText;
    }

    public static String getAVSResultText_DI(char pAVSResult) {
        String  strResultText = "";

        switch (pAVSResult) {
            case 'A':
                strResultText = "Address and 5-digit ZIP code match";
                break;
            case 'N':
                strResultText = "Neither the ZIP nor the address matches";
                break;
            case 'R':
                strResultText = "Not used by Discover";
                break;
            case 'S':
                strResultText = "AVS not supported at this time";
                break;
            case 'T':
                strResultText = "9-digit ZIP code matches, but address does not";
                break;
            case 'U':
                strResultText = "Retry, system unable to process";
                break;
            case 'W':
                strResultText = "No data from issuer/authorization system";
                break;
            case 'X':
                strResultText = "Address and 9-digit ZIP code match";
                break;
            case 'Y':
                strResultText = "Address only matches";
                break;
            case 'Z':
                strResultText = "5-digit ZIP code matches, but address does not";
                break;
        }

        return strResultText;
    }

    /**
     * Dispatches "01" to _VI, "02" to _MC, "03" to _AX and "04" to _DI. Any other card type gives
     * "" without reading the code. A null card type throws.
     */
    public static String getAVSResultText(String pCardType, char pAVSResult) {
        String  strResultText = "";

        if (pCardType.equals("01")) {
            strResultText = getAVSResultText_VI(pAVSResult);
        } else if (pCardType.equals("02")) {
            strResultText = getAVSResultText_MC(pAVSResult);
        } else if (pCardType.equals("03")) {
            strResultText = getAVSResultText_AX(pAVSResult);
        } else if (pCardType.equals("04")) {
            strResultText = getAVSResultText_DI(pAVSResult);
        }

        return strResultText;
    }

    public static String getCVVResultText(char CVVCode) {
        String  strResultText = "";

        switch (CVVCode) {
            case 'M':
                strResultText="Match";
                break;
            case 'N':
                strResultText="No Match";
                break;
            case 'P':
                strResultText="Not Processed";
                break;
            case 'S':
                strResultText="CVV2 Should be on Card but Merchant Indicated not on Card";
                break;
            case 'U':
                strResultText="Issuer is not Certified for CVV Processing";
                break;
        }

        return strResultText;
    }

    /**
     * Captures for the current grand total.
     */
    public void setupAuthCapture(Context context) {
        setupAuthCapture(context, getGrandTotal());
    }

    /**
     * Turns this transaction into a "Force" for finalAmount. The Orig* fields must be copied
     * before TransactionId, type and amount are overwritten below, or the capture would refer to
     * itself.
     */
    public void setupAuthCapture(Context context, String finalAmount) {
        setOrigTransactionId(getTransactionId());
        setOrigTransactionType(getTransactionType());
        setOrigGrandTotal(getGrandTotal());
        setOrigApprovalCode(getApprovalCode());

        // New id from the "SequenceNumber" setting, left-padded with '0' to 9 characters.
        setTransactionId(Utils.leftPad(9, '0', Globals.getSetting(context, "SequenceNumber")));
        setTransactionType("Force");
        setSaleAmount(finalAmount);
        // Tax and tip are reset to zero before the totals are recalculated, so the new totals come
        // from finalAmount.
        setTaxAmount(Utils.formatCurrency(0));
        setTipAmount(Utils.formatCurrency(0));
        calculateSubTotal();
        calculateGrandTotal();
    }

    /**
     * A retried transaction carries a type prefixed with "Retry ". Six characters are stripped, so
     * "Retry Sale" becomes "Sale". A shorter type throws StringIndexOutOfBoundsException.
     */
    public void prepVoid() {
        if (getRetryTransaction()) {
            setRetryTransaction(false);
            setOrigTransactionType(getTransactionType().substring("Retry ".length()));
        } else {
            // The original type must be read before the type is overwritten with "Void" below.
            setOrigTransactionType(getTransactionType());
        }

        setTransactionType("Void");
        setOrigTransactionId(getTransactionId());
        setOrigGrandTotal(getGrandTotal());
        setOrigApprovalCode(getApprovalCode());
    }

    /**
     * Only tender type 4 can be voided. Every other tender returns false.
     */
    public boolean canBeVoided(Context pContext) {
        boolean isVoidable = false;

        switch (TenderType) {
            case 4:
                // Requires approval code "000" and one of the listed types. When the "Offline"
                // setting is on, the response must also be "APRVD-OFFLNE".
                if (ResponseCode.equals("000")
                        && (Response.equals("APRVD-OFFLNE") || !Globals.isSettingOn(pContext, "Offline"))
                        && (TransactionType.equals("Sale") || TransactionType.equals("Force") || TransactionType.equals("Return")))
                    isVoidable = true;
                break;
        }

        return isVoidable;
    }


    /**
     * Records the current id and type as the originals. TransactionType is left unchanged, so
     * prepVoid strips the "Retry " prefix only where that prefix is present.
     */
    public void prepRetry() {
        setRetryTransaction(true);
        setOrigTransactionId(getTransactionId());
        setOrigTransactionType(getTransactionType());
    }



    /**
     * Only tender type 4 qualifies. It must be online, one of the four types, and carry a
     * no-response code from isNoResponse.
     */
    public boolean canBeRetried(Context pContext) {
        boolean isRetryable = false;

        switch (TenderType) {
            case 4:
                if (!Globals.isSettingOn(pContext, "Offline")
                        && (TransactionType.equals("Charge") || TransactionType.equals("Refund") || TransactionType.equals("Sale") || TransactionType.equals("Return"))
                        && isNoResponse())
                    isRetryable = true;
                break;
        }

        return isRetryable;
    }

    /**
     * Tender type 4, approved with "000", online, and only "Sale" or "Force". A "Return" cannot
     * itself be returned.
     */
    public boolean canBeReturned(Context pContext) {
        boolean isReturnable = false;

        switch (TenderType) {
            case 4:
                if (ResponseCode.equals("000")
                        && !Globals.isSettingOn(pContext, "Offline")
                        && (TransactionType.equals("Sale") || TransactionType.equals("Force")))
                    isReturnable = true;
                break;
        }
        return isReturnable;
    }


    /**
     * Tender 4 allows "Sale"/"Return" and tender 5 allows "Charge"/"Refund". This check does not
     * read the "Offline" setting.
     */
    public boolean canSaveToOffline() {
        boolean canSaveToOffline = false;
        switch(TenderType){
            case 4:
                if(TransactionType.equals("Sale") || TransactionType.equals("Return")){
                    canSaveToOffline = true;
                }
                break;
            case 5:
                if(TransactionType.equals("Charge") || TransactionType.equals("Refund")){
                    canSaveToOffline = true;
                }
                break;
        }

        return canSaveToOffline;
    }

    /**
     * Only FE0, FE1, FE3, FE4 and FE7 count. Other FE codes are not treated as no response. A null
     * ResponseCode throws.
     */
    public boolean isNoResponse() {
        return ResponseCode.equals("FE4") || ResponseCode.equals("FE0")
                || ResponseCode.equals("FE1") || ResponseCode.equals("FE3")
                || ResponseCode.equals("FE7");
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getLineItems.
     */
    public void setLineItems(ArrayList<TransactionLineItem> pLineItems) {
        LineItems = pLineItems;
    }

    public ArrayList<TransactionLineItem> getLineItems() {
        return LineItems;
    }

    /**
     * Exact, case-sensitive match on the stored type code. An unknown code, including a "Retry
     * "-prefixed type, gives "".
     */
    public static String getTransactionTypeName(String pCode, Context context) {
        String  strPref = "";

        Resources res = context.getResources();
        if (pCode.equals("Sale"))
            strPref = res.getString(R.string.Sale);
        else if (pCode.equals("Return"))
            strPref = res.getString(R.string.Return);
        else if (pCode.equals("Auth Only"))
            strPref = res.getString(R.string.Auth_Only);
        else if (pCode.equals("Force"))
            strPref = res.getString(R.string.Force);
        else if (pCode.equals("Void"))
            strPref = res.getString(R.string.Void);
        else if (pCode.equals("Retry"))
            strPref = res.getString(R.string.Retry);
        else if (pCode.equals("L-Void"))
            strPref = res.getString(R.string.Local_Void);
        else if (pCode.equals("Charge"))
            strPref = res.getString(R.string.Charge);
        else if (pCode.equals("Refund"))
            strPref = res.getString(R.string.Refund);
        else if (pCode.equals("BalanceInquiry"))
            strPref = res.getString(R.string.Balance_Inquiry);
        else if (pCode.equals("Activate"))
            strPref = res.getString(R.string.Activate);
        else if (pCode.equals("AddValue"))
            strPref = res.getString(R.string.Add_Value);
        else if (pCode.equals("Deactivate"))
            strPref = res.getString(R.string.Deactivate);

        return strPref;
    }

    /**
     * Picks the PIN wording when the shared static flag is set, then wraps the text to
     * nWidthInChars.
     */
    public static String getIssuerAgreement(Context context, int nWidthInChars) {
        Resources res = context.getResources();
        String strIssuerAgreement;
        if(IsPinEntered){
            strIssuerAgreement = Utils.formatTextMultiLine(res.getString(R.string.Issuer_Agreement_Pin), nWidthInChars, true);
        }
        else{
            strIssuerAgreement = Utils.formatTextMultiLine(res.getString(R.string.Issuer_Agreement), nWidthInChars, true);
        }
        return strIssuerAgreement;
    }

    /**
     * Same choice of text as getIssuerAgreement, but returned without wrapping.
     */
    public static String getIssuerAgreement_html(Context context) {
        Resources res = context.getResources();
        String strIssuerAgreement;
        if(IsPinEntered){
            strIssuerAgreement = res.getString(R.string.Issuer_Agreement_Pin);
        }
        else{
            strIssuerAgreement = res.getString(R.string.Issuer_Agreement);
        }
        return strIssuerAgreement;
    }

    public int getCardInputMethod() {
        return cardInputMethod;
    }

    public void setCardInputMethod(int cardInputMethod) {
        this.cardInputMethod = cardInputMethod;
    }
}
