package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;

import com.belberen.base.R;
import java.util.Dictionary;
import java.util.Vector;

public class Transaction
{
    private char AVSResponse;
    private String Address;
    private String ApprovalCode;
    private String BankAccountType;
    private byte CVVBypassReason;
    private char CVVResponse;
    private String CardNumber;
    private int CardPaymentMethod;
    private String CardType;
    private String ClerkNum;
    private String ClerkNumPrompt;
    private String CustomerNum;
    private String EMVRequestData;
    private String FullName;
    private String GrandTotal;
    private String InvoiceNum;
    private String InvoiceNumPrompt;
    private String ItemAmount;
    private int ItemQuantity;
    private String PurchaseCode;
    private int PurchaseLevel;
    private String Response;
    private String ResponseCode;
    private String SaleAmount;
    private String SubTotal;
    private String TaxAmount;
    private boolean TaxExempt;
    private String TaxedAmount;
    private String TipAmount;
    private String TransactionType;
    private String ZipCode;
    private int CARD_PAYMENT_METHOD_EMVCREDIT;
    private int CARD_PAYMENT_METHOD_EMVDEBIT;
    private int TIP_RECEIPT;
    private int MERCHANT_RECEIPT;
    private int MERCHANT_RECEIPT_FIRST_HALF;
    private int MERCHANT_RECEIPT_SECOND_HALF;

    public String generateCreditReceiptVector_RBM_html(Context context, int receiptType)
    {
        Resources res = context.getResources();

        Vector<String> vector = new Vector<String>();

        vector.addElement("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
        vector.addElement("<html>");
        vector.addElement("<body>");
        vector.addElement("<table align=\"center\" style=\"margin-top: 100px\">");
        vector.addElement("<tr><td colspan=3><table style=\"width: 100%\"> </table></td></tr>");

        if (receiptType != MERCHANT_RECEIPT_SECOND_HALF) {
            addReceiptHeaderLines_RBM_html(context, vector, receiptType);

            String vLongCardType = Utils.getCardTypeLongName(CardType);
            vector.addElement("<tr><td>" + vLongCardType + "</td><td style=\"width: 50px\"></td><td align=right>" + "EXP: " + getExpDate() + "</td></tr>");
            vector.addElement("<tr><td>" + getTruncatedCardNumber() + "</td><td></td><td align=right>" + mapRBMBankAccountToAbbreviation() + "</td></tr>");
            if ((BankAccountType.equals(SettingsConstants.rbm_regular_account_types[2])) ||
                    (BankAccountType.equals(SettingsConstants.rbm_regular_account_types[3]))) {
                vector.addElement("<tr><td>CUOTAS:" + getRecurringNumberOfPayments() + "</td><td></td><td align=right>RECIBO:" + getInvoiceNum() + "</td></tr>");
            } else {
                vector.addElement("<tr><td></td><td></td><td align=right>RECIBO:" + getInvoiceNum() + "</td></tr>");
            }

            if (ApprovalCode.length() > 0) {
                vector.addElement("<tr><td></td><td></td><td align=right>APROB:" + getApprovalCode() + "</td></tr>");
            }

            // Print EMV data (ARQC, AID, application label) for approved EMV transactions
            if ((ResponseCode.equals("000")) && ((CardPaymentMethod == CARD_PAYMENT_METHOD_EMVCREDIT) || (CardPaymentMethod == CARD_PAYMENT_METHOD_EMVDEBIT))) {
                byte[] emvBinaryArray = Utils.hexStringTobyteArray(EMVRequestData);
                Dictionary<String, byte[]> decodedTLVBlock = Utils.parseTLVData(emvBinaryArray);
                String vARQC = Utils.extractStringFromTag(decodedTLVBlock, "9F26");
                String vAID = Utils.extractStringFromTag(decodedTLVBlock, "9F06");
                String vAPLabel = Utils.extractStringFromTag(decodedTLVBlock, "50");
                vAPLabel = Utils.hexStringToAscii(vAPLabel);

                vector.addElement("<tr><td colspan=3 align=center>ARQC:" + vARQC + "</td></tr>");
                vector.addElement("<tr><td colspan=3 align=center>AID:" + vAID + "</td></tr>");
                vector.addElement("<tr><td colspan=3 align=center>AP Label:" + vAPLabel + "</td></tr>");
            }

            if (receiptType != TIP_RECEIPT) {
                if (AVSResponse != '\u0000') {
                    vector.addElement("<tr><td>" + res.getString(R.string.AVS_Resp_Colon).toUpperCase() + "</td><td></td><td align=right>" + getAVSResponseText() + "</td></tr>");
                    vector.addElement("<tr><td>" + res.getString(R.string.AVS_Addr_Colon).toUpperCase() + "</td><td></td><td align=right>" + Address + "</td></tr>");
                    vector.addElement("<tr><td>" + res.getString(R.string.AVS_Zip_Colon).toUpperCase() + "</td><td></td><td align=right>" + ZipCode + "</td></tr>");
                }

                if (CVVResponse != '\u0000') {
                    vector.addElement("<tr><td>" + res.getString(R.string.CVV_Resp_Colon) + "</td><td></td><td align=right>" + getCVVResponseText() + "</td></tr>");
                }

                // Print CVV bypass reason code
                if (CVVBypassReason != '\u0033' && CVVBypassReason != '\u0001') {
                    vector.addElement("<tr><td>" + res.getString(R.string.CVVI_Colon) + "</td><td></td><td align=right>" + getCVVBypassReasonText(context) + "</td></tr>");
                }
            }

            if (ClerkNum.length() > 0) {
                vector.addElement("<tr><td>" + ClerkNumPrompt + ":</td><td></td><td align=right>" + ClerkNum + "</td></tr>");
            }

            if (CustomerNum.length() > 0) {
                vector.addElement("<tr><td>" + res.getString(R.string.Customer_Number_Colon).toUpperCase() + "</td><td></td><td align=right>" + CustomerNum + "</td></tr>");
            }

            // Add purchase code for level II purchases
            if (PurchaseLevel == 2) {
                vector.addElement("<tr><td>" + res.getString(R.string.Purchase_Code_Colon).toUpperCase() + "</td><td></td><td align=right>" + PurchaseCode + "</td></tr>");
            }

            if (ItemQuantity > 0) {
                vector.addElement("<tr><td>" + res.getString(R.string.Item_Amount_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(ItemAmount) + "</td></tr>");
                vector.addElement("<tr><td>" + res.getString(R.string.Item_Quantity_Colon) + "</td><td></td><td align=right>" + ItemQuantity + "</td></tr>");
            }

            int index = Globals.getSettingInt(context, "TaxPromptTextIndex");
            if (TaxExempt && PurchaseLevel == 2) {
                vector.addElement("<tr><td>" + res.getString(SettingsConstants.taxChoicesText[index]) + ":</td><td></td><td align=right>" + res.getString(R.string.Exempt) + "</td></tr>");
            }

            vector.addElement("\n");
            vector.addElement("<tr><td>" + getTransactionTypeName(TransactionType, context).toUpperCase() + "</td><td></td><td align=right></td></tr>");

            if (TaxAmount.length() == 0) {
                TaxAmount = Utils.formatCurrency(0);
            }
            double amountOfSaleD = Double.parseDouble(SaleAmount) - Double.parseDouble(TaxAmount);
            String amountOfSale = Utils.formatCurrency_thousands(amountOfSaleD + "").replace(".", "");
            vector.addElement("<tr><td>COMPRA NETA</td><td></td><td align=right>$" + amountOfSale + "</td></tr>");

            vector.addElement("<tr><td>" + res.getString(SettingsConstants.taxChoicesText[index]) + "</td><td></td><td align=right>$" + Utils.formatCurrency_thousands(TaxAmount).replace(".", "") + "</td></tr>");

            // Show subtotal if enabled
            if (Globals.isSettingOn(context, "ShowSubtotal")) {
                vector.addElement("<tr><td>" + res.getString(R.string.Subtotal_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(SubTotal).replace(".", "") + "</td></tr>");
            }

            if (receiptType == TIP_RECEIPT) {
                vector.addElement("\n");
                vector.addElement("<tr><td>" + res.getString(R.string.Tip_Amount_Colon) + "</td><td></td><td align=right>$__________</td></tr>");
                vector.addElement("\n");
                vector.addElement("<tr><td>" + res.getString(R.string.Total_Colon) + "</td><td></td><td align=right>$__________</td></tr>");
                vector.addElement("\n");
            } else {
                if (TipAmount.length() > 0) {
                    vector.addElement("<tr><td>" + res.getString(R.string.Tip_Amount_Colon).toUpperCase() + "</td><td></td><td align=right>$" + Utils.formatCurrency_thousands(TipAmount).replace(".", "") + "</td></tr>");
                }

                // Total Sale amount
                vector.addElement("<tr><td>TOTAL</td><td></td><td align=right>$" + Utils.formatCurrency_thousands(GrandTotal).replace(".", "") + "</td></tr>");
                vector.addElement("\n");

                if (TaxedAmount.length() == 0) {
                    TaxedAmount = Utils.formatCurrency(0);
                }

                if (Utils.parseCurrency(TaxedAmount) > 0) {
                    vector.addElement("<tr><td>BASE DEVOL IVA</td><td></td><td align=right>$" + Utils.formatCurrency_thousands(TaxedAmount).replace(".", "") + "*</td></tr>");
                }
            }
        }

        if (receiptType != TIP_RECEIPT) {
            String issuer_agreement = res.getString(R.string.Issuer_Agreement);
            if (getResponseCode().equals("000")) {
                if (receiptType == MERCHANT_RECEIPT) {
                    if (getTransactionType().equals("Sale")) {
                        vector.addElement("<tr><td colspan=3 align=center> *SUJETO A VERIFICACION POR LA DIAN. </td></tr>\n");
                        vector.addElement("<tr><td colspan=3 align=center>" + issuer_agreement + "</td></tr>");
                        vector.addElement("\n \n");
                        vector.addElement("<tr><td> FIRMA:</td><td><hr></td><td><hr></td></tr>");
                        vector.addElement("\n");
                        vector.addElement("<tr><td> C.C.:</td><td><hr></td><td><hr></td></tr>");
                        vector.addElement("\n");
                        vector.addElement("<tr><td> TEL:</td><td><hr></td><td><hr></td></tr>");
                        vector.addElement("\n");
                        if (FullName.length() > 0)
                            vector.addElement("<tr><td colspan=3 align=center>" + FullName + "</td></tr>");
                    }
                } else {
                    if (receiptType == MERCHANT_RECEIPT_FIRST_HALF) {
                        if (getTransactionType().equals("Sale")) {
                            vector.addElement("<tr><td colspan=3 align=center> *SUJETO A VERIFICACION POR LA DIAN. </td></tr>\n");
                            vector.addElement("<tr><td colspan=3 align=center>" + issuer_agreement + "</td></tr>");
                            vector.addElement("\n");
                        }
                        vector.addElement("<tr><td> </td><td></td><td align=right> </td></tr>");
                        vector.addElement("<table>");
                        vector.addElement("</body>");
                        vector.addElement("</html>");
                        StringBuffer sb = new StringBuffer();

                        for (int i = 0; i < vector.size(); i++) {
                            sb.append(vector.elementAt(i));
                        }

                        return sb.toString() + "\n";
                    }
                    if (receiptType == MERCHANT_RECEIPT_SECOND_HALF && getTransactionType().equals("Sale")) {
                        vector.addElement("<tr><td> C.C.:</td><td><hr></td><td><hr></td></tr>");
                        vector.addElement("\n");
                        vector.addElement("<tr><td> TEL:</td><td><hr></td><td><hr></td></tr>");
                        vector.addElement("\n");
                        if (FullName.length() > 0)
                            vector.addElement("<tr><td colspan=3 align=center>" + FullName + "</td></tr>");
                    }
                }
            } else {
                if (!Response.equals("")) {
                    vector.addElement("\n<tr><td colspan=3 align=center>" + Response.toUpperCase() + "</td></tr>\n");
                } else {
                    vector.addElement("\n<tr><td colspan=3 align=center>" + res.getString(R.string.No_Response).toUpperCase() + "</td></tr>\n");
                }
            }

            addReceiptFooterLines_html(context, vector, receiptType);

            if (ResponseCode.equals("000")) {
                if (receiptType == MERCHANT_RECEIPT || receiptType == MERCHANT_RECEIPT_SECOND_HALF)
                    vector.addElement("<tr><td colspan=3 align=center> *** COMERCIO *** </td></tr>");
                else
                    vector.addElement("<tr><td colspan=3 align=center> *** CLIENTE *** </td></tr>");
            }
        }

        vector.addElement("\n \n");
        vector.addElement("<tr><td> </td><td></td><td align=right> </td></tr>");
        vector.addElement("<table>");
        vector.addElement("</body>");
        vector.addElement("</html>");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < vector.size(); i++) {
            sb.append(vector.elementAt(i));
        }

        return sb.toString() + "\n";
    }

    public Vector<String> generateCreditReceiptVector(Context context, int receiptType, int charsPerLine)
    {
        Vector<String> vector;
        if (Globals.brand.equals("RBM"))
            vector = generateCreditReceiptVector_RBM(context, receiptType,  charsPerLine);
        else {
            String currencySymbol;
            Resources res = context.getResources();

            vector = new Vector<String>(46);
            currencySymbol = res.getString(R.string.set_pay_currency_symbol);
            if (receiptType != MERCHANT_RECEIPT_SECOND_HALF) {
                addReceiptHeaderLines(context, vector, receiptType, charsPerLine);

                // Card Type
                vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Card_Type_Colon), Utils.getCardTypeLongName(CardType), charsPerLine));

                // Card Number
                if ((receiptType == MERCHANT_RECEIPT || receiptType == MERCHANT_RECEIPT_FIRST_HALF) && (Globals.getSettingInt(context, "CardTruncationIndex") == 1))
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Card_Number_Colon), CardNumber, charsPerLine));
                else
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Card_Number_Colon), getTruncatedCardNumber(), charsPerLine));

                // Don't print a few lines of data on the tip receipt
                if (receiptType != TIP_RECEIPT) {
                    // Print approval code if it exists
                    if (ApprovalCode.length() > 0) {
                        vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Aprv_Code_Colon), ApprovalCode, charsPerLine));
                    }

                    vector.addElement("\n");
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Response_Colon), Response, charsPerLine));
                    if (AVSResponse != '\u0000') {// Add AVS info (if present)
                        vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.AVS_Resp_Colon), "" + getAVSResponseText(), charsPerLine));
                        vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.AVS_Addr_Colon), Address, charsPerLine));
                        vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.AVS_Zip_Colon), ZipCode, charsPerLine));
                    }
                    if (CVVResponse != '\u0000') {
                        vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.CVV_Resp_Colon), "" + getCVVResponseText(), charsPerLine));
                    }
                    // Print CVV bypass reason code
                    if (CVVBypassReason != '\u0033' && CVVBypassReason != '\u0001') {
                        vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.CVVI_Colon), getCVVBypassReasonText(context), charsPerLine));
                    }


                    String ttype = getTransactionTypeName(TransactionType, context);
                    vector.addElement(Utils.formatLabelContentPair(ttype + ":", Utils.formatCurrency(GrandTotal) + currencySymbol, charsPerLine));
                    vector.addElement("\n");
                }
                if (ClerkNum.length() > 0) {
                    vector.addElement(Utils.formatLabelContentPair(ClerkNumPrompt + ":", ClerkNum, charsPerLine));
                }

                if (CustomerNum.length() > 0) {
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Customer_Number_Colon), CustomerNum, charsPerLine));
                }

                if (InvoiceNum.length() > 0) {
                    vector.addElement(Utils.formatLabelContentPair(InvoiceNumPrompt + ":", InvoiceNum, charsPerLine));
                }

                // Add purchase code for level II purchases
                if (PurchaseLevel == 2) {
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Purchase_Code_Colon), PurchaseCode, charsPerLine));
                }

                if (ItemQuantity > 0) {
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Item_Amount_Colon), Utils.formatCurrency(ItemAmount) + currencySymbol, charsPerLine));
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Item_Quantity_Colon), "" + ItemQuantity, charsPerLine));
                }

                vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Amount_Colon), Utils.formatCurrency(SaleAmount) + currencySymbol, charsPerLine));

                int index = Globals.getSettingInt(context, "TaxPromptTextIndex");
                if (TaxExempt && PurchaseLevel == 2)
                    vector.addElement(Utils.formatLabelContentPair(res.getString(SettingsConstants.taxChoicesText[index]) + ":", res.getString(R.string.Exempt), charsPerLine));
                else if (TaxAmount.length() > 0) {
                    vector.addElement(Utils.formatLabelContentPair(res.getString(SettingsConstants.taxChoicesText[index]) + ":", Utils.formatCurrency(TaxAmount) + currencySymbol, charsPerLine));
                }

                // Show subtotal if enabled
                if (Globals.isSettingOn(context, "ShowSubtotal")) {
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Subtotal_Colon), Utils.formatCurrency(SubTotal) + currencySymbol, charsPerLine));
                }

                if (receiptType == TIP_RECEIPT) {
                    vector.addElement("\n");
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Tip_Amount_Colon), "__________" + currencySymbol, charsPerLine));
                    vector.addElement("\n");
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Total_Colon), "__________" + currencySymbol, charsPerLine));
                    vector.addElement("\n");
                } else {
                    if (TipAmount.length() > 0) {
                        vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Tip_Amount_Colon), Utils.formatCurrency(TipAmount) + currencySymbol, charsPerLine));
                    }

                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Total_Colon), Utils.formatCurrency(GrandTotal) + currencySymbol, charsPerLine));
                    vector.addElement("\n");
                }
            }

            if (getResponseCode().equals("000")) {
                if (receiptType == MERCHANT_RECEIPT) {
                    if (!Globals.brand.equalsIgnoreCase("SetPay")) {
                        String issuerAgreement = getIssuerAgreement(context, charsPerLine);
                        vector.addElement(issuerAgreement);
                    }
                    vector.addElement("\n \n \n");
                    vector.addElement(Utils.centerText("X_______________________", charsPerLine));
                    vector.addElement("\n");
                    if (FullName.length() > 0)
                        vector.addElement(Utils.centerText(FullName, charsPerLine));
                    else
                        vector.addElement(Utils.centerText(res.getString(R.string.Card_Holder_Name), charsPerLine));
                } else if (receiptType == MERCHANT_RECEIPT_FIRST_HALF) {
                    if (!Globals.brand.equalsIgnoreCase("SetPay")) {
                        String issuerAgreement = getIssuerAgreement(context, charsPerLine);
                        vector.addElement(issuerAgreement);
                    }
                    vector.addElement("\n");
                    return vector;
                } else if (receiptType == MERCHANT_RECEIPT_SECOND_HALF) {
                    vector.addElement(Utils.centerText("X_______________________", charsPerLine));
                    vector.addElement("\n");
                    if (FullName.length() > 0)
                        vector.addElement(Utils.centerText(FullName, charsPerLine));
                    else
                        vector.addElement(Utils.centerText(res.getString(R.string.Card_Holder_Name), charsPerLine));
                }
            }

            vector.addElement("\n \n");
            addReceiptFooterLines(context, vector, receiptType, charsPerLine);

        }

        return vector;
    }

}
