package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;

import com.belberen.base.R;
import java.util.Vector;

/**
 * Builds receipt content from the transaction fields. Amounts are kept as strings and passed
 * through Utils.formatCurrency. Every string field tested with length() or equals must be non-null
 * before a receipt is generated. An empty string in those fields means the matching line is left
 * out.
 */
public class Transaction
{
  private String GrandTotal;
  private String SubTotal;
  private String TaxAmount;

  private boolean TaxExempt;
  private String SaleAmount;
  private String TipAmount;

  private String ItemAmount;
  private int ItemQuantity;

  private String TransactionType;

  private String ClerkNum;
  private String ClerkNumPrompt;
  private String CustomerNum;
  private String InvoiceNum;
  private String InvoiceNumPrompt;

  private String CheckNumber;

  private String ApprovalCode;
  private String Response;

  private int    PurchaseLevel;

  private int TIP_RECEIPT;

  //---------------------------------------------------------------------------------
  private Vector<String> generateCashReceiptVector(Context context, int receiptType, int charsPerLine)
  {
    // Vector with text lines in it
    Vector<String> cashReceiptVector;

    // Plain-text cash receipt. Each Vector entry is one line or a blank-line spacer, and each
    // label/value pair is laid out to charsPerLine. The capacity of 46 only sizes the initial
    // backing array; the Vector grows if more lines are added.
    Resources res = context.getResources();

    // Now generate the Vector line by line
    cashReceiptVector = new Vector<String>(46);

    // Add the store info lines
    addReceiptHeaderLines( context, cashReceiptVector, receiptType, charsPerLine );

    // Transaction totals
    String ttype = getTransactionTypeName( TransactionType, context );
    cashReceiptVector.addElement(Utils.formatLabelContentPair(ttype + ":", "$" + Utils.formatCurrency(GrandTotal), charsPerLine));

    cashReceiptVector.addElement("\n\n");

    // Stats
    if (ClerkNum.length() > 0)
    {
      // Clerk, customer and invoice lines appear only for non-empty values. The clerk and invoice
      // labels come from the configurable prompt fields with a colon appended.
      cashReceiptVector.addElement(Utils.formatLabelContentPair(ClerkNumPrompt + ":", ClerkNum, charsPerLine));
    }

    if (CustomerNum.length() > 0)
    {
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Customer_Number_Colon), CustomerNum, charsPerLine));
    }

    if (InvoiceNum.length() > 0)
    {
      cashReceiptVector.addElement(Utils.formatLabelContentPair(InvoiceNumPrompt + ":", InvoiceNum, charsPerLine));
    }

    // Both item lines depend on the quantity alone. Once the quantity is positive, ItemAmount is
    // printed whatever it holds.
    if (ItemQuantity > 0)
    {
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Item_Amount_Colon), "$" + Utils.formatCurrency(ItemAmount), charsPerLine));
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Item_Quantity_Colon), ItemQuantity + "", charsPerLine));
    }

    // Total sale amount
    cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Amount_Colon), "$" + Utils.formatCurrency(SaleAmount), charsPerLine));

    // Either add the tax to receipt, or it says Exempt
    int index = Globals.getSettingInt(context, "TaxPromptTextIndex");

    // Exempt is printed only when the flag is set and PurchaseLevel is exactly 2. A tax-exempt
    // sale at any other level falls through and prints TaxAmount if that is non-empty. When
    // neither branch matches, no tax line appears at all. The TaxPromptTextIndex setting read just
    // above must lie within SettingsConstants.taxChoicesText, because both branches use it as an
    // array index. It is read even when no tax line is printed.
    if (TaxExempt && PurchaseLevel == 2)
    {
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(SettingsConstants.taxChoicesText[index]) + ":", res.getString(R.string.Exempt), charsPerLine));
    }
    else if (TaxAmount.length() > 0)
    {
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(SettingsConstants.taxChoicesText[index]) + ":", "$" + Utils.formatCurrency(TaxAmount), charsPerLine));
    }

    // Subtotal follows the tax line and appears only when the ShowSubtotal setting is on, whether
    // or not a tax line was printed.
    if ( Globals.isSettingOn( context, "ShowSubtotal" ) )
    {
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Subtotal_Colon), "$" + Utils.formatCurrency(SubTotal), charsPerLine));
    }

    // Print either blank tip and total lines for manual tip entry, or the filled-in tip and total lines
    if (receiptType == TIP_RECEIPT)
    {
      // Add the tip line
      cashReceiptVector.addElement("\n");
      // On a tip receipt the tip and total are left as underscored blanks to be written in by
      // hand. Blank lines around them leave writing room. TipAmount is never printed on this kind
      // of receipt.
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Tip_Amount_Colon), "$__________", charsPerLine));
      cashReceiptVector.addElement("\n");
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Total_Colon), "$__________", charsPerLine));
      cashReceiptVector.addElement("\n");
    }
    else
    {
      // Add the total line
      if (TipAmount.length() > 0)
      {
        // Otherwise the tip line appears only when TipAmount is non-empty.
        cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Tip_Amount_Colon), "$" + Utils.formatCurrency(TipAmount), charsPerLine));
      }

      // This total repeats GrandTotal, the same value already shown on the transaction type line
      // at the top.
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Total_Colon), "$" + Utils.formatCurrency(GrandTotal), charsPerLine));
      cashReceiptVector.addElement("\n");
    }

    addReceiptFooterLines( context, cashReceiptVector, receiptType, charsPerLine );

    return cashReceiptVector;
  }

  /**
   * HTML form of the cash receipt. It uses the same rows and conditions, laid out as a table, and
   * returns one string instead of a Vector of lines.
   */
  private String generateCashReceiptVector_html(Context context, int receiptType)
  {
    // Vector with text lines in it
    Vector<String> cashReceiptVector;
    Resources res = context.getResources();

    // Now generate the Vector line by line
    cashReceiptVector = new Vector<String>();

    // The header and footer helpers add table rows. They must run after the opening table tag here
    // and before the closing tags at the end.
    cashReceiptVector.addElement("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
    cashReceiptVector.addElement("<html>");
    cashReceiptVector.addElement("<body>");
    cashReceiptVector.addElement("<table align=\"center\" style=\"margin-top: 100px\">");
    cashReceiptVector.addElement("<tr><td colspan=3><table style=\"width: 100%\"> </table></td></tr>");

    addReceiptHeaderLines_html( context, cashReceiptVector, receiptType );

    // Transaction totals
    String ttype = getTransactionTypeName( TransactionType, context );
    // The fixed 50px width on this row's middle cell applies to that column in every row, because
    // table rows share column widths.
    cashReceiptVector.addElement("<tr><td>" + ttype + "</td><td style=\"width: 50px\"></td><td align=right>$" + Utils.formatCurrency(GrandTotal) + "</td><td align=right> </td></tr>");

    // Inside HTML these newline entries are only whitespace between rows, so they add no vertical
    // space.
    cashReceiptVector.addElement("\n\n");

    // Stats
    if (ClerkNum.length() > 0)
    {
      cashReceiptVector.addElement("<tr><td>" + ClerkNumPrompt + ":</td><td></td><td align=right>" + ClerkNum + "</td></tr>");
    }

    if (CustomerNum.length() > 0)
    {
      cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Customer_Number_Colon) + "</td><td></td><td align=right>" + CustomerNum + "</td></tr>");
    }

    if (InvoiceNum.length() > 0)
    {
      cashReceiptVector.addElement("<tr><td>" + InvoiceNumPrompt + ":</td><td></td><td align=right>" + InvoiceNum + "</td></tr>");
    }

    if (ItemQuantity > 0)
    {
      cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Item_Amount_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(ItemAmount) + "</td></tr>");
      cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Item_Quantity_Colon) + "</td><td></td><td align=right>" + ItemQuantity + "</td></tr>");
    }

    // Total sale amount
    cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Amount_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(SaleAmount) + "</td></tr>");

    // Either add the tax to receipt, or it says Exempt
    int index = Globals.getSettingInt(context, "TaxPromptTextIndex");

    // Same tax rule as the text receipt: Exempt only for a tax-exempt sale at PurchaseLevel 2,
    // otherwise the amount if non-empty, otherwise no row.
    if (TaxExempt && PurchaseLevel == 2)
    {
      cashReceiptVector.addElement("<tr><td>" + res.getString(SettingsConstants.taxChoicesText[index]) + ":</td><td></td><td align=right>" + res.getString(R.string.Exempt) + "</td></tr>");
    }
    else if (TaxAmount.length() > 0)
    {
      cashReceiptVector.addElement("<tr><td>" + res.getString(SettingsConstants.taxChoicesText[index]) + ":</td><td></td><td align=right>$" + Utils.formatCurrency(TaxAmount) + "</td></tr>");
    }

    if ( Globals.isSettingOn( context, "ShowSubtotal" ) )
    {
      cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Subtotal_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(SubTotal) + "</td></tr>");
    }

    // Print either blank tip and total lines for manual tip entry, or the filled-in tip and total lines
    if (receiptType == TIP_RECEIPT)
    {
      // Add the tip line
      cashReceiptVector.addElement("\n");
      cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Tip_Amount_Colon) + "</td><td></td><td align=right>$__________</td></tr>");
      cashReceiptVector.addElement("\n");
      cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Total_Colon) + "</td><td></td><td align=right>$__________</td></tr>");
      cashReceiptVector.addElement("\n");
    }
    else
    {
      // Add the total line
      if (TipAmount.length() > 0)
      {
          cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Tip_Amount_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(TipAmount) + "</td></tr>");
      }

    	cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Total_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(GrandTotal) + "</td></tr>");
      cashReceiptVector.addElement("\n");
    }

    addReceiptFooterLines_html( context, cashReceiptVector, receiptType );

    cashReceiptVector.addElement("<tr><td> </td><td></td><td align=right> </td></tr>");
    cashReceiptVector.addElement("</table>");
    cashReceiptVector.addElement("</body>");
    cashReceiptVector.addElement("</html>");

	    // Entries are joined with no separator, and a single newline is added after the last one.
	    StringBuffer sb = new StringBuffer();
	    String newline = "\n";
	    for ( int i = 0; i < cashReceiptVector.size(); i++ )
	    {
	      sb.append( cashReceiptVector.elementAt( i ) );
	    }

	    return sb.toString() + newline;

  }

  //---------------------------------------------------------------------------------
  private Vector<String> generateCheckReceiptVector(Context context, int receiptType, int charsPerLine)
  {
    // Vector with text lines in it
    Vector<String> checkReceiptVector;

    // Check receipt. It has the same layout as the cash receipt, plus a check number line under
    // the type line.
    Resources res = context.getResources();

    // Now generate the Vector line by line
    checkReceiptVector = new Vector<String>(46);

    // Add the store info lines
    addReceiptHeaderLines( context, checkReceiptVector, receiptType, charsPerLine );

    // Transaction totals
    String ttype = getTransactionTypeName( TransactionType, context );
    checkReceiptVector.addElement(Utils.formatLabelContentPair(ttype + ":", "$" + Utils.formatCurrency(GrandTotal), charsPerLine));
    // The check number line is always printed, even when CheckNumber is empty.
    checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Check_Number_Colon), CheckNumber, charsPerLine));

    checkReceiptVector.addElement("\n\n");

    // Stats
    if (ClerkNum.length() > 0)
    {
      checkReceiptVector.addElement(Utils.formatLabelContentPair(ClerkNumPrompt + ":", ClerkNum, charsPerLine));
    }

    if (CustomerNum.length() > 0)
    {
      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Customer_Number_Colon), CustomerNum, charsPerLine));
    }

    if (InvoiceNum.length() > 0)
    {
      checkReceiptVector.addElement(Utils.formatLabelContentPair(InvoiceNumPrompt + ":", InvoiceNum, charsPerLine));
    }

    if (ItemQuantity > 0)
    {
      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Item_Amount_Colon), "$" + Utils.formatCurrency(ItemAmount), charsPerLine));
      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Item_Quantity_Colon), ItemQuantity + "", charsPerLine));
    }

    // Total sale amount
    checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Amount_Colon), "$" + Utils.formatCurrency(SaleAmount), charsPerLine));

    // Either add the tax to receipt, or it says Exempt
    int index = Globals.getSettingInt(context, "TaxPromptTextIndex");

    // Exempt only for a tax-exempt sale at PurchaseLevel 2, otherwise TaxAmount if non-empty,
    // otherwise no tax line. The index must be within taxChoicesText.
    if (TaxExempt && PurchaseLevel == 2)
    {
      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(SettingsConstants.taxChoicesText[index]) + ":", "Exempt", charsPerLine));
    }
    else if (TaxAmount.length() > 0)
    {
      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(SettingsConstants.taxChoicesText[index]) + ":", "$" + Utils.formatCurrency(TaxAmount), charsPerLine));
    }

    if ( Globals.isSettingOn( context, "ShowSubtotal" ) )
    {
      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Subtotal_Colon), "$" + Utils.formatCurrency(SubTotal), charsPerLine));
    }

    // Print either blank tip and total lines for manual tip entry, or the filled-in tip and total lines
    if (receiptType == TIP_RECEIPT)
    {
      // Add the tip line
      checkReceiptVector.addElement("\n");
      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Tip_Amount_Colon), "$__________", charsPerLine));
      checkReceiptVector.addElement("\n");
      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Total_Colon), "$__________", charsPerLine));
      checkReceiptVector.addElement("\n");
    }
    else
    {
      // Add the total line
      if (TipAmount.length() > 0)
      {
        checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Tip_Amount_Colon), "$" + Utils.formatCurrency(TipAmount), charsPerLine));
      }

      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Total_Colon), "$" + Utils.formatCurrency(GrandTotal), charsPerLine));
      checkReceiptVector.addElement("\n");
    }

    addReceiptFooterLines( context, checkReceiptVector, receiptType, charsPerLine );

    return checkReceiptVector;
  }

  /**
   * HTML form of the check receipt. The header and footer rows must stay between the opening table
   * tag and the closing tags.
   */
  private String generateCheckReceiptVector_html(Context context, int receiptType)
  {
	    // Vector with text lines in it
	    Vector<String> checkReceiptVector;
	    Resources res = context.getResources();

	    // Now generate the Vector line by line
	    checkReceiptVector = new Vector<String>(46);

	    checkReceiptVector.addElement("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
	    checkReceiptVector.addElement("<html>");
	    checkReceiptVector.addElement("<body>");
	    checkReceiptVector.addElement("<table align=\"center\" style=\"margin-top: 100px\">");
	    checkReceiptVector.addElement("<tr><td colspan=3><table style=\"width: 100%\"> </table></td></tr>");

	    addReceiptHeaderLines_html( context, checkReceiptVector, receiptType );

	    // Transaction totals
	    String ttype = getTransactionTypeName( TransactionType, context );
	    checkReceiptVector.addElement("<tr><td>" + ttype + ":</td><td style=\"width: 50px\"></td><td align=right>$" + Utils.formatCurrency(GrandTotal) + "</td><td align=right> </td></tr>");
	    // As in the text form, the check number row is unconditional.
	    checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Check_Number_Colon) + "</td><td></td><td align=right>" + CheckNumber + "</td></tr>");

	    checkReceiptVector.addElement("\n\n");

	    // Stats
	    if (ClerkNum.length() > 0)
	    {
	      checkReceiptVector.addElement("<tr><td>" + ClerkNumPrompt + ":</td><td></td><td align=right>" + ClerkNum + "</td></tr>");
	    }

	    if (CustomerNum.length() > 0)
	    {
	      checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Customer_Number_Colon) + "</td><td></td><td align=right>" + CustomerNum + "</td></tr>");
	    }

	    if (InvoiceNum.length() > 0)
	    {
	      checkReceiptVector.addElement("<tr><td>" + InvoiceNumPrompt + ":</td><td></td><td align=right>" + InvoiceNum + "</td></tr>");
	    }

	    if (ItemQuantity > 0)
	    {
	      checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Item_Amount_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(ItemAmount) + "</td></tr>");
	      checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Item_Quantity_Colon) + "</td><td></td><td align=right>" + ItemQuantity + "</td></tr>");
	    }

	    // Total sale amount
	    checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Amount_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(SaleAmount) + "</td></tr>");

	    // Either add the tax to receipt, or it says Exempt
	    int index = Globals.getSettingInt(context, "TaxPromptTextIndex");

	    // Same tax rule as the text check receipt, with the same range requirement on the index.
	    if (TaxExempt && PurchaseLevel == 2)
	    {
	      checkReceiptVector.addElement("<tr><td>" + res.getString(SettingsConstants.taxChoicesText[index]) + ":</td><td></td><td align=right>Exempt</td></tr>");
	    }
	    else if (TaxAmount.length() > 0)
	    {
	      checkReceiptVector.addElement("<tr><td>" + res.getString(SettingsConstants.taxChoicesText[index]) + ":</td><td></td><td align=right>$" + Utils.formatCurrency(TaxAmount) + "</td></tr>");
	    }

	    if ( Globals.isSettingOn( context, "ShowSubtotal" ) )
	    {
	      checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Subtotal_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(SubTotal) + "</td></tr>");
	    }

	    // Print either blank tip and total lines for manual tip entry, or the filled-in tip and total lines
	    if (receiptType == TIP_RECEIPT)
	    {
	      // Add the tip line
	      checkReceiptVector.addElement("\n");
	      checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Tip_Amount_Colon) + "</td><td></td><td align=right>$__________</td></tr>");
	      checkReceiptVector.addElement("\n");
	      checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Total_Colon) + "</td><td></td><td align=right>$__________</td></tr>");
	      checkReceiptVector.addElement("\n");
	    }
	    else
	    {
	      // Add the total line
	      if (TipAmount.length() > 0)
	      {
	          checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Tip_Amount_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(TipAmount) + "</td></tr>");
	      }

	    	checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Total_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(GrandTotal) + "</td></tr>");
	      checkReceiptVector.addElement("\n");
	    }

	    addReceiptFooterLines_html( context, checkReceiptVector, receiptType );

	    checkReceiptVector.addElement("<tr><td> </td><td></td><td align=right> </td></tr>");
	    checkReceiptVector.addElement("</table>");
	    checkReceiptVector.addElement("</body>");
	    checkReceiptVector.addElement("</html>");

		    // Joined with no separator, with one trailing newline.
		    StringBuffer sb = new StringBuffer();
		    String newline = "\n";
		    for ( int i = 0; i < checkReceiptVector.size(); i++ )
		    {
		      sb.append( checkReceiptVector.elementAt( i ) );
		    }

		    return sb.toString() + newline;


  }

  //---------------------------------------------------------------------------------
  private Vector<String> generateGiftReceiptVector(Context context, int receiptType, int charsPerLine)
  {
    // Vector with text lines in it
    Vector<String> giftReceiptVector;
    // Gift card receipt. It has no clerk, invoice, tax, subtotal or tip lines, and what it shows
    // depends on the TransactionType string.
    Resources res = context.getResources();

    // Now generate the Vector line by line
    giftReceiptVector = new Vector<String>(46);

    // Add the store info lines
    addReceiptHeaderLines( context, giftReceiptVector, receiptType, charsPerLine );

    // Balance inquiries and deactivations carry no amount, so their type line shows a single space
    // instead of GrandTotal. Type names are compared case-sensitively, so TransactionType must
    // match them exactly and must not be null.
    String ttype = getTransactionTypeName(TransactionType, context);

    // Add the transaction type line
    if (!TransactionType.equals("BalanceInquiry") && !TransactionType.equals("Deactivate"))
    {
      giftReceiptVector.addElement(Utils.formatLabelContentPair(ttype + ":", "$" + Utils.formatCurrency(GrandTotal), charsPerLine));
    }
    else
    {
      giftReceiptVector.addElement(Utils.formatLabelContentPair(ttype + ":", " ", charsPerLine));
    }

    giftReceiptVector.addElement("\n\n");

    // Add the Amount line
    if (TransactionType.equals("Activate") || TransactionType.equals("AddValue") )
    {
      // The Amount line with SaleAmount appears only for Activate and AddValue.
      giftReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Amount_Colon), "$" + Utils.formatCurrency(SaleAmount), charsPerLine));
    }

    // If we have an approval code, add it
    if (ApprovalCode.length() > 0)
    {
      // The approval code line is skipped when ApprovalCode is empty.
      giftReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Aprv_Code_Colon), ApprovalCode, charsPerLine));
    }

    // Add the Response line
    giftReceiptVector.addElement("\n");
    // The Response line is printed on every gift receipt, preceded by a blank line.
    giftReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Response_Colon), Response, charsPerLine));

    giftReceiptVector.addElement("\n\n");

    addReceiptFooterLines( context, giftReceiptVector, receiptType, charsPerLine );

    return giftReceiptVector;
  }

  /**
   * HTML form of the gift receipt, with the same type-dependent rows as the text form.
   */
  private String generateGiftReceiptVector_html(Context context, int receiptType)
  {
	    // Vector with text lines in it
	    Vector<String> giftReceiptVector;
	    Resources res = context.getResources();

	    // Now generate the Vector line by line
	    giftReceiptVector = new Vector<String>();

	    giftReceiptVector.addElement("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
	    giftReceiptVector.addElement("<html>");
	    giftReceiptVector.addElement("<body>");
	    giftReceiptVector.addElement("<table align=\"center\" style=\"margin-top: 100px\">");
	    giftReceiptVector.addElement("<tr><td colspan=3><table style=\"width: 100%\"> </table></td></tr>");

	    addReceiptHeaderLines_html( context, giftReceiptVector, receiptType );

	    String ttype = getTransactionTypeName(TransactionType, context);

	    // Add the transaction type line
	    if (!TransactionType.equals("BalanceInquiry") && !TransactionType.equals("Deactivate"))
	    {
	      // Same rule as the text form: BalanceInquiry and Deactivate get an empty amount cell.
	      giftReceiptVector.addElement("<tr><td>" + ttype + ":</td><td></td><td align=right>$" + Utils.formatCurrency(GrandTotal) + "</td></tr>");
	    }
	    else
	    {
	      giftReceiptVector.addElement("<tr><td>" + ttype + ":</td><td></td><td align=right> </td></tr>");
	    }

	    giftReceiptVector.addElement("\n\n");

	    // Add the Amount line
	    if (TransactionType.equals("Activate") || TransactionType.equals("AddValue") )
	    {
	      // Only Activate and AddValue show the SaleAmount row.
	      giftReceiptVector.addElement("<tr><td>" + res.getString(R.string.Amount_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(SaleAmount) + "</td></tr>");
	    }

	    // If we have an approval code, add it
	    if (ApprovalCode.length() > 0)
	    {
	      giftReceiptVector.addElement("<tr><td>" + res.getString(R.string.Aprv_Code_Colon) + "</td><td></td><td align=right>" + ApprovalCode + "</td></tr>");
	    }

	    // Add the Response line
	    giftReceiptVector.addElement("\n");
	    // The Response row is unconditional.
	    giftReceiptVector.addElement("<tr><td>" + res.getString(R.string.Response_Colon) + "</td><td></td><td align=right>" + Response + "</td></tr>");

	    giftReceiptVector.addElement("\n\n");

	    addReceiptFooterLines_html( context, giftReceiptVector, receiptType );

	    giftReceiptVector.addElement("<tr><td> </td><td></td><td align=right> </td></tr>");
	    giftReceiptVector.addElement("</table>");
	    giftReceiptVector.addElement("</body>");
	    giftReceiptVector.addElement("</html>");

		    // Joined with no separator, with one trailing newline.
		    StringBuffer sb = new StringBuffer();
		    String newline = "\n";
		    for ( int i = 0; i < giftReceiptVector.size(); i++ )
		    {
		      sb.append( giftReceiptVector.elementAt( i ) );
		    }

		    return sb.toString() + newline;

  }

}
