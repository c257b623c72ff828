package com.belberen.utils;

import android.content.Context;
import java.util.ArrayList;

import org.bouncycastle.crypto.digests.SHA1Digest;

public class Transaction {
  private static boolean IsPinEntered = false;
  private ArrayList<TransactionLineItem> LineItems;

  private String         Address;
  private String         ApprovalCode;
  private String         AuthorizedAmount;
  private char           AVSResponse;
  private String         BankAccountNumber;
  private String         BankAccountType;
  private String         BankRoutingNumber;
  private String         CardNumber;
  private boolean        CardPresent;
  private String         CardReaderType;
  private String         CardType;
  private String         CashBackAmount;
  private String         CheckNumber;
  private String         City;
  private String         ClerkNum;
  private String         ClerkNumPrompt;
  private String         CustomerNum;
  private byte           CVVBypassReason;
  private String         CVVCode;
  private char           CVVResponse;
  private String         DataSource;
  private String         DateAndTime;
  private String         ExpDate;
  private String         FullName;
  private String         GrandTotal;
  private String         InvoiceNum;
  private String         InvoiceNumPrompt;
  private String         ItemAmount;
  private int            ItemQuantity;
  private String         KSN;
  private String         Latitude;
  private String         Longitude;
  private String         MerchantId;
  private String         OrigApprovalCode;
  private String         OrigGrandTotal;
  private String         OrigTransactionId;
  private String         OrigTransactionType;
  private String         PINBlock;
  private String         PosDevId;
  private String         PurchaseCode;
  private int            PurchaseLevel;
  private String         RecurringEffectiveDate;
  private String         RecurringFrequency;
  private String         RecurringNumberOfPayments;
  private String         ReferenceNumber;
  private String         Response;
  private String         ResponseCode;
  private boolean        RetryTransaction;
  private String         SaleAmount;
  private String         SettlementAmount;
  private String         State;
  private String         SubTotal;
  private String         TaxAmount;
  private String         TaxedAmount;
  private boolean        TaxExempt;
  private int            TaxPercent;
  private int            TenderType;
  private String         TerminalId;
  private String         TipAmount;
  private int            TipPercent;
  private String         Track1Data;
  private String         Track2Data;
  private String         TransactionHash;
  private String         TransactionId;
  private String         TransactionNote;
  private String         TransactionType;
  private String         Version;
  private String         ZipCode;
  private String         E2EKsn;
  private int            E2EMode, cardInputMethod, cardNumberLength;

  private String EMVRequestData;
  private String EMVResponseData;
  private int CardPaymentMethod;
  private String EMVFallBackIndicator;
  private String InquiryFlag;

  // Serializes the transaction as \u0002-delimited fields, padded to a fixed length.
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer(1024);
    buffer.append((Address.length() > 0 ? Address : " ") + "\u0002");
    buffer.append((ApprovalCode.length() > 0 ? ApprovalCode : " ") + "\u0002");
    buffer.append((AuthorizedAmount.length() > 0 ? AuthorizedAmount : " ") + "\u0002");
    buffer.append(String.valueOf(AVSResponse) + "\u0002");
    buffer.append((BankAccountNumber.length() > 0 ? BankAccountNumber : " ") + "\u0002");
    buffer.append((BankAccountType.length() > 0 ? BankAccountType : " ") + "\u0002");
    buffer.append((BankRoutingNumber.length() > 0 ? BankRoutingNumber : " ") + "\u0002");
    buffer.append((CardNumber.length() > 0 ? CardNumber : " ") + "\u0002");
    buffer.append(String.valueOf(CardPresent) + "\u0002");
    buffer.append((CardReaderType.length() > 0 ? CardReaderType : " ") + "\u0002");
    buffer.append((CardType.length() > 0 ? CardType : " ") + "\u0002");
    buffer.append((CashBackAmount.length() > 0 ? CashBackAmount : " ") + "\u0002");
    buffer.append((CheckNumber.length() > 0 ? CheckNumber : " ") + "\u0002");
    buffer.append((City.length() > 0 ? City : " ") + "\u0002");
    buffer.append((ClerkNum.length() > 0 ? ClerkNum : " ") + "\u0002");
    buffer.append((ClerkNumPrompt.length() > 0 ? ClerkNumPrompt : " ") + "\u0002");
    buffer.append((CustomerNum.length() > 0 ? CustomerNum : " ") + "\u0002");
    buffer.append((CVVBypassReason >= 0 ? String.valueOf(CVVBypassReason) : " ") + "\u0002");
    buffer.append((CVVCode.length() > 0 ? CVVCode : " ") + "\u0002");
    buffer.append(String.valueOf(CVVResponse) + "\u0002");
    buffer.append((DataSource.length() > 0 ? DataSource : " ") + "\u0002");
    buffer.append((DateAndTime.length() > 0 ? DateAndTime : " ") + "\u0002");
    buffer.append((ExpDate.length() > 0 ? ExpDate : " ") + "\u0002");
    buffer.append((FullName.length() > 0 ? FullName : " ") + "\u0002");
    buffer.append((GrandTotal.length() > 0 ? GrandTotal : " ") + "\u0002");
    buffer.append((InvoiceNum.length() > 0 ? InvoiceNum : " ") + "\u0002");
    buffer.append((InvoiceNumPrompt.length() > 0 ? InvoiceNumPrompt : " ") + "\u0002");
    buffer.append((ItemAmount.length() > 0 ? ItemAmount : " ") + "\u0002");
    buffer.append(String.valueOf(ItemQuantity) + "\u0002");
    buffer.append((KSN.length() > 0 ? KSN : " ") + "\u0002");
    buffer.append((Latitude.length() > 0 ? Latitude : " ") + "\u0002");
    buffer.append((Longitude.length() > 0 ? Longitude : " ") + "\u0002");
    buffer.append((MerchantId.length() > 0 ? MerchantId : " ") + "\u0002");
    buffer.append((OrigApprovalCode.length() > 0 ? OrigApprovalCode : " ") + "\u0002");
    buffer.append((OrigGrandTotal.length() > 0 ? OrigGrandTotal : " ") + "\u0002");
    buffer.append((OrigTransactionId.length() > 0 ? OrigTransactionId : " ") + "\u0002");
    buffer.append((OrigTransactionType.length() > 0 ? OrigTransactionType : " ") + "\u0002");
    buffer.append((PINBlock.length() > 0 ? PINBlock : " ") + "\u0002");
    buffer.append((IsPinEntered ? "1" : "0") + "\u0002");
    buffer.append((PosDevId.length() > 0 ? PosDevId : " ") + "\u0002");
    buffer.append((PurchaseCode.length() > 0 ? PurchaseCode : " ") + "\u0002");
    buffer.append(String.valueOf(PurchaseLevel) + "\u0002");
    buffer.append((RecurringEffectiveDate.length() > 0 ? RecurringEffectiveDate : " ") + "\u0002");
    buffer.append((RecurringFrequency.length() > 0 ? RecurringFrequency : " ") + "\u0002");
    buffer.append((RecurringNumberOfPayments.length() > 0 ? RecurringNumberOfPayments : " ") + "\u0002");
    buffer.append((ReferenceNumber.length() > 0 ? ReferenceNumber : " ") + "\u0002");
    buffer.append((Response.length() > 0 ? Response : " ") + "\u0002");
    buffer.append((ResponseCode.length() > 0 ? ResponseCode : " ") + "\u0002");
    buffer.append(String.valueOf(RetryTransaction) + "\u0002");
    buffer.append((SaleAmount.length() > 0 ? SaleAmount : " ") + "\u0002");
    buffer.append((SettlementAmount.length() > 0 ? SettlementAmount : " ") + "\u0002");
    buffer.append((State.length() > 0 ? State : " ") + "\u0002");
    buffer.append((SubTotal.length() > 0 ? SubTotal : " ") + "\u0002");
    buffer.append((TaxAmount.length() > 0 ? TaxAmount : " ") + "\u0002");
    buffer.append((TaxedAmount.length() > 0 ? TaxedAmount : " ") + "\u0002");
    buffer.append(String.valueOf(TaxExempt) + "\u0002");
    buffer.append(String.valueOf(TaxPercent) + "\u0002");
    buffer.append(String.valueOf(TenderType) + "\u0002");
    buffer.append((TerminalId.length() > 0 ? TerminalId : " ") + "\u0002");
    buffer.append((TipAmount.length() > 0 ? TipAmount : " ") + "\u0002");
    buffer.append(String.valueOf(TipPercent) + "\u0002");
    buffer.append((Track1Data.length() > 0 ? Track1Data : " ") + "\u0002");
    buffer.append((Track2Data.length() > 0 ? Track2Data : " ") + "\u0002");
    buffer.append((TransactionHash.length() > 0 ? TransactionHash : " ") + "\u0002");
    buffer.append((TransactionId.length() > 0 ? TransactionId : " ") + "\u0002");
    buffer.append((TransactionType.length() > 0 ? TransactionType : " ") + "\u0002");
    buffer.append((Version.length() > 0 ? Version : " ") + "\u0002");
    buffer.append((ZipCode.length() > 0 ? ZipCode : " ") + "\u0002");
    buffer.append(String.valueOf(E2EMode) + "\u0002");
    buffer.append((E2EKsn.length() > 0 ? E2EKsn : " ") + "\u0002");
    buffer.append((InquiryFlag.length() > 0 ? InquiryFlag : " ") + "\u0002");
    buffer.append((EMVRequestData.length() > 0 ? EMVRequestData : " ") + "\u0002");
    buffer.append((EMVResponseData.length() > 0 ? EMVResponseData : " ") + "\u0002");
    buffer.append((EMVFallBackIndicator.length() > 0 ? EMVFallBackIndicator : " ") + "\u0002");
    buffer.append(String.valueOf(CardPaymentMethod) + "\u0002");
    buffer.append(String.valueOf(cardInputMethod) + "\u0002");
    buffer.append(String.valueOf(cardNumberLength) + "\u0002");
    buffer.append(String.valueOf(TransactionNote) + "\u0002");
    if (LineItems == null || LineItems.size() == 0) {
      buffer.append(" " + "\u0002");
    } else {
      StringBuffer lineItemString = new StringBuffer();
      lineItemString.append(LineItems.get(0).compressToString());
      int N = LineItems.size();
      for (int x = 1; x < N; ++x) {
        lineItemString.append("<LINEITEM_DELIM>");
        lineItemString.append(LineItems.get(x).compressToString());
      }
      buffer.append(lineItemString.toString() + "\u0002");
    }
    buffer.append(Utils.leftPad(850-buffer.length(), ' ', "\u0002"));
    return buffer.toString();
  }

  public void loadString(final String theData) {
    String[] tokens = Utils.split(theData, "\u0002");
    int i = 0;
    if (tokens.length >= 66) {
      this.Address = tokens[i++].trim();
      this.ApprovalCode = tokens[i++].trim();
      this.AuthorizedAmount = tokens[i++].trim();
      this.AVSResponse = tokens[i++].charAt(0);
      this.BankAccountNumber = tokens[i++].trim();
      this.BankAccountType = tokens[i++].trim();
      this.BankRoutingNumber = tokens[i++].trim();
      this.CardNumber = tokens[i++].trim();
      this.CardPresent = tokens[i++].equals(String.valueOf(true));
      this.CardReaderType = tokens[i++].trim();
      this.CardType = tokens[i++].trim();
      this.CashBackAmount = tokens[i++].trim();
      this.CheckNumber = tokens[i++].trim();
      this.City = tokens[i++].trim();
      this.ClerkNum = tokens[i++].trim();
      this.ClerkNumPrompt = tokens[i++].trim();
      this.CustomerNum = tokens[i++].trim();
      this.CVVBypassReason = Byte.parseByte(tokens[i++]);
      this.CVVCode = tokens[i++].trim();
      this.CVVResponse = tokens[i++].charAt(0);
      this.DataSource = tokens[i++].trim();
      this.DateAndTime = tokens[i++].trim();
      this.ExpDate = tokens[i++].trim();
      this.FullName = tokens[i++].trim();
      this.GrandTotal = tokens[i++].trim();
      this.InvoiceNum = tokens[i++].trim();
      this.InvoiceNumPrompt = tokens[i++].trim();
      this.ItemAmount = tokens[i++].trim();
      this.ItemQuantity = Integer.parseInt(tokens[i++]);
      this.KSN = tokens[i++].trim();
      this.Latitude = tokens[i++].trim();
      this.Longitude = tokens[i++].trim();
      this.MerchantId = tokens[i++].trim();
      this.OrigApprovalCode = tokens[i++].trim();
      this.OrigGrandTotal = tokens[i++].trim();
      this.OrigTransactionId = tokens[i++].trim();
      this.OrigTransactionType = tokens[i++].trim();
      this.PINBlock = tokens[i++].trim();
      Transaction.IsPinEntered = tokens[i++].trim().equals("1");
      this.PosDevId = tokens[i++].trim();
      this.PurchaseCode = tokens[i++].trim();
      this.PurchaseLevel = Integer.parseInt(tokens[i++]);
      this.RecurringEffectiveDate = tokens[i++].trim();
      this.RecurringFrequency = tokens[i++].trim();
      this.RecurringNumberOfPayments = tokens[i++].trim();
      this.ReferenceNumber = tokens[i++].trim();
      this.Response = tokens[i++].trim();
      this.ResponseCode = tokens[i++].trim();
      this.RetryTransaction = tokens[i++].equals(String.valueOf(true));
      this.SaleAmount = tokens[i++].trim();
      this.SettlementAmount = tokens[i++].trim();
      this.State = tokens[i++].trim();
      this.SubTotal = tokens[i++].trim();
      this.TaxAmount = tokens[i++].trim();
      this.TaxedAmount = tokens[i++].trim();
      this.TaxExempt = tokens[i++].equals(String.valueOf(true));
      this.TaxPercent = Integer.parseInt(tokens[i++]);
      this.TenderType = Integer.parseInt(tokens[i++].trim());
      this.TerminalId = tokens[i++].trim();
      this.TipAmount = tokens[i++].trim();
      this.TipPercent = Integer.parseInt(tokens[i++].trim());
      this.Track1Data = tokens[i++].trim();
      this.Track2Data = tokens[i++].trim();
      this.TransactionHash = tokens[i++].trim();
      this.TransactionId = tokens[i++].trim();
      this.TransactionType = tokens[i++].trim();
      this.Version = tokens[i++].trim();
      this.ZipCode = tokens[i++].trim();
      this.E2EMode = Integer.parseInt(tokens[i++]);
      this.E2EKsn = tokens[i++].trim();
      this.InquiryFlag = tokens[i++].trim();
      this.EMVRequestData = tokens[i++].trim();
      this.EMVResponseData = tokens[i++].trim();
      this.EMVFallBackIndicator = tokens[i++].trim();
      this.CardPaymentMethod = Integer.parseInt(tokens[i++].trim());
      this.cardInputMethod = Integer.parseInt(tokens[i++].trim());
      this.cardNumberLength = Integer.parseInt(tokens[i++].trim());
      this.TransactionNote = tokens[i++].trim();
      String tempString = tokens[i++].trim();
      if (!tempString.equals("")) {
        String[] lineItems = Utils.split(tempString, "<LINEITEM_DELIM>");
        ArrayList<TransactionLineItem> tempArray = new ArrayList<TransactionLineItem>();
        int N = lineItems.length;
        for (int x = 0; x < N; ++x) {
          TransactionLineItem tempItem = new TransactionLineItem();
          tempItem.inflateFromString(lineItems[x]);
          tempArray.add(tempItem);
        }
        this.LineItems = tempArray;
      }
      else {
        this.LineItems = null;
      }
    }
  }

  public String getTransactionHash() {
    return TransactionHash;
  }

  // Computes a SHA-1 hash over id, date, total and hardware id, once per transaction.
  public void generateTransactionHash(Context context) {
    if (this.TransactionHash == null || this.TransactionHash.length() <= 0) {
      String temp = "" + Globals.hardwareId;
      String tempString = this.TransactionId + this.DateAndTime + this.GrandTotal + temp;

      byte[] bytes = new byte[20];
      SHA1Digest digester = new SHA1Digest();
      digester.reset();
      digester.update(tempString.getBytes(), 0, tempString.length());
      digester.doFinal(bytes, 0);
      this.TransactionHash = Utils.byteArrayToString(bytes);
    }
  }
}
