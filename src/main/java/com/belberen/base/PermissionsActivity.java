/*
 * Lets a user view and edit a set of permission flags packed into one int. onCreate reads
 * "isAdmin" and "securityMask" from the launching intent and sets one checkbox per bit. It hides
 * groups that FeatureManager reports as off or that the brand excludes. It then either wires the
 * five tender boxes to onCheckedChanged or, for an admin, disables every box. Done packs the box
 * states back into an int through getMask and returns it under "securityMask" with RESULT_OK,
 * while Cancel returns RESULT_CANCELED; load and getMask use the same bit for each box, so an
 * unchanged screen returns the mapped bits it was given.
 */
package com.belberen.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belberen.utils.AnimUtils;
import com.belberen.utils.CustomActivity;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;

/**
 * Acts as its own checked-change listener, so onCheckedChanged can tell the tender boxes apart by
 * comparing references with these fields.
 */
public class PermissionsActivity extends CustomActivity implements CompoundButton.OnCheckedChangeListener {
	
	// widgets
	private CheckBox mSetup;
	private CheckBox mReports;
	private CheckBox mLogs;
	private CheckBox mSecurity;
	private CheckBox mMaintenance;
	private CheckBox mFeatureOptions;
    /**
     * One box per transaction permission, grouped by tender type with a tender box at the head of
     * each group; each box maps to a single bit of the mask, and that bit is the same in onCreate
     * and getMask.
     */
    private CheckBox mAchTender;
    private CheckBox mAchSale;
    private CheckBox mAchEcheck;
    private CheckBox mCashTender;
    private CheckBox mCashSale;
    private CheckBox mCashReturn;
    private CheckBox mCreditTender;
    private CheckBox mCreditSale;
    private CheckBox mCreditAuthOnly;
    private CheckBox mCreditForce;
    private CheckBox mCreditReturn;
    private CheckBox mCreditRetry;
    private CheckBox mCreditVoid;
    private CheckBox mGiftTender;
    private CheckBox mGiftActivate;
    private CheckBox mGiftAddValue;
    private CheckBox mGiftBalanceInquiry;
    private CheckBox mGiftCharge;
    private CheckBox mGiftDeactivate;
    private CheckBox mGiftRefund;
    private CheckBox mCheckTender;
    private CheckBox mCheckSale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated layout picks up its styles.
        setTheme(R.style.CustomTheme);
        setContentView(R.layout.permissions_activity);

        // The caller must supply extras; a missing key reads as false or 0, so an absent mask
        // loads every box unchecked and gives the non-admin screen.
        Bundle extras = getIntent().getExtras();
		boolean isAdmin = extras.getBoolean("isAdmin");
		int securityMask = extras.getInt("securityMask");
		
		mSetup = (CheckBox)findViewById(R.id.allowSetup);
		mReports = (CheckBox)findViewById(R.id.allowReports);
		mLogs = (CheckBox)findViewById(R.id.allowLogs);
		mSecurity = (CheckBox)findViewById(R.id.allowSecurity);
        mMaintenance = (CheckBox)findViewById(R.id.allowMaintenance);
        mFeatureOptions = (CheckBox)findViewById(R.id.allowFeatureOptions);
        
        mAchTender = (CheckBox)findViewById(R.id.achTender);
        mAchSale = (CheckBox)findViewById(R.id.achSale);
        mAchEcheck = (CheckBox)findViewById(R.id.achEcheck);
        
        mCashTender = (CheckBox)findViewById(R.id.cashTender);
        mCashSale = (CheckBox)findViewById(R.id.cashSale);
        mCashReturn = (CheckBox)findViewById(R.id.cashReturn);
        
        mCreditTender = (CheckBox)findViewById(R.id.creditTender);
        mCreditSale = (CheckBox)findViewById(R.id.creditSale);
        mCreditAuthOnly = (CheckBox)findViewById(R.id.creditAuthOnly);
        mCreditForce = (CheckBox)findViewById(R.id.creditForce);
        mCreditReturn = (CheckBox)findViewById(R.id.creditReturn);
        mCreditRetry = (CheckBox)findViewById(R.id.creditRetry);
        mCreditVoid = (CheckBox)findViewById(R.id.creditVoid);

        mGiftTender = (CheckBox)findViewById(R.id.giftTender);
        mGiftActivate = (CheckBox)findViewById(R.id.giftActivate);
        mGiftAddValue = (CheckBox)findViewById(R.id.giftAddValue);
        mGiftBalanceInquiry = (CheckBox)findViewById(R.id.giftBalanceInquiry);
        mGiftCharge = (CheckBox)findViewById(R.id.giftCharge);
        mGiftDeactivate = (CheckBox)findViewById(R.id.giftDeactivate);
        mGiftRefund = (CheckBox)findViewById(R.id.giftRefund);

        mCheckTender = (CheckBox)findViewById(R.id.checkTender);
        mCheckSale = (CheckBox)findViewById(R.id.checkSale);
        
        // setup checkboxes now
        mSetup.setChecked((securityMask & 0x20000000) != 0);
        // As with Setup above, each box is checked only when its own bit is set: a mask of
        // 0x01000049 checks Reports, ACH tender (1), cash tender (0x8) and credit tender (0x40),
        // and leaves every other box unchecked.
        mReports.setChecked((securityMask & 0x1000000) != 0);
        mLogs.setChecked((securityMask & 0x2000000) != 0);
        mSecurity.setChecked((securityMask & 0x4000000) != 0);
        mMaintenance.setChecked((securityMask & 0x8000000) != 0);
        mFeatureOptions.setChecked((securityMask & 0x10000000) != 0);
        
        // When ACH is off, its boxes are only hidden. Their checked state is still loaded from
        // securityMask, so getMask keeps those bits. The same holds for the credit and gift
        // groups below.
        mAchTender.setChecked((securityMask & 1) != 0);
        mAchSale.setChecked((securityMask & 4) != 0);
        mAchEcheck.setChecked((securityMask & 2) != 0);
        // GONE also removes the boxes from the layout, so the space they took closes up; their
        // checked state is left as loaded.
        if (FeatureManager.isAchEnabled() == false) {
            mAchTender.setVisibility(View.GONE);
            mAchSale.setVisibility(View.GONE);
            mAchEcheck.setVisibility(View.GONE);
        }
        
        mCashTender.setChecked((securityMask & 0x8) != 0);
        mCashSale.setChecked((securityMask & 0x20) != 0);
        mCashReturn.setChecked((securityMask & 0x10) != 0);

        mCreditTender.setChecked((securityMask & 0x40) != 0);
        mCreditSale.setChecked((securityMask & 0x800) != 0);
        mCreditAuthOnly.setChecked((securityMask & 0x80) != 0);
        mCreditForce.setChecked((securityMask & 0x100) != 0);
        mCreditReturn.setChecked((securityMask & 0x400) != 0);
        mCreditRetry.setChecked((securityMask & 0x200) != 0);
        mCreditVoid.setChecked((securityMask & 0x1000) != 0);
        if (FeatureManager.isCreditEnabled() == false) {
            mCreditTender.setVisibility(View.GONE);
            mCreditSale.setVisibility(View.GONE);
            mCreditAuthOnly.setVisibility(View.GONE);
            mCreditForce.setVisibility(View.GONE);
            mCreditReturn.setVisibility(View.GONE);
            mCreditRetry.setVisibility(View.GONE);
            mCreditVoid.setVisibility(View.GONE);
        }

        mGiftTender.setChecked((securityMask & 0x2000) != 0);
        mGiftActivate.setChecked((securityMask & 0x4000) != 0);
        mGiftAddValue.setChecked((securityMask & 0x8000) != 0);
        mGiftBalanceInquiry.setChecked((securityMask & 0x10000) != 0);
        mGiftCharge.setChecked((securityMask & 0x20000) != 0);
        mGiftDeactivate.setChecked((securityMask & 0x40000) != 0);
        mGiftRefund.setChecked((securityMask & 0x80000) != 0);
        if (FeatureManager.isGiftEnabled() == false) {
            mGiftTender.setVisibility(View.GONE);
            mGiftActivate.setVisibility(View.GONE);
            mGiftAddValue.setVisibility(View.GONE);
            mGiftBalanceInquiry.setVisibility(View.GONE);
            mGiftCharge.setVisibility(View.GONE);
            mGiftDeactivate.setVisibility(View.GONE);
            mGiftRefund.setVisibility(View.GONE);
        }
        
        // For this brand string, every ACH, cash, gift and check box and four credit boxes are
        // hidden whatever the FeatureManager checks said, which leaves credit tender, sale and
        // return visible. Hidden boxes still carry their loaded state into getMask, and toggling
        // the visible credit tender still checks or unchecks and enables or disables the hidden
        // credit sub-boxes.
        if (Globals.brand.equals("RBM")) {
            mAchTender.setVisibility(View.GONE);
            mAchSale.setVisibility(View.GONE);
            mAchEcheck.setVisibility(View.GONE);
            mCashTender.setVisibility(View.GONE);
            mCashSale.setVisibility(View.GONE);
            mCashReturn.setVisibility(View.GONE);
            mCreditAuthOnly.setVisibility(View.GONE);
            mCreditForce.setVisibility(View.GONE);
            mCreditVoid.setVisibility(View.GONE);
            mCreditRetry.setVisibility(View.GONE);
        	mGiftTender.setVisibility(View.GONE);
            mGiftActivate.setVisibility(View.GONE);
            mGiftAddValue.setVisibility(View.GONE);
            mGiftBalanceInquiry.setVisibility(View.GONE);
            mGiftCharge.setVisibility(View.GONE);
            mGiftDeactivate.setVisibility(View.GONE);
            mGiftRefund.setVisibility(View.GONE);
            mCheckTender.setVisibility(View.GONE);
            mCheckSale.setVisibility(View.GONE);
        }

        // These loads, like every setChecked call above, must run before the listeners are
        // attached below; otherwise loading a set tender bit would fire onCheckedChanged and
        // overwrite the sub-box bits just read from the mask.
        mCheckTender.setChecked((securityMask & 0x100000) != 0);
        mCheckSale.setChecked((securityMask & 0x200000) != 0);
    	
		// if not administrator, setup click listeners for incompatible options
		if (isAdmin == false) {
	        // setup the click listeners
	        mAchTender.setOnCheckedChangeListener(this);
	        // Only tender boxes get a listener, and sub-boxes have none, so the setChecked calls
	        // made inside onCheckedChanged do not re-enter it.
	        mCashTender.setOnCheckedChangeListener(this);
	        mCreditTender.setOnCheckedChangeListener(this);
	        mGiftTender.setOnCheckedChangeListener(this);
            mCheckTender.setOnCheckedChangeListener(this);

		} else {
			// disable ALL checkboxes when role is administrator
			mSetup.setEnabled(false);
			// With every box disabled and no listener attached, an admin cannot change anything,
			// so Done returns the loaded state, with the same value for each bit this screen maps.
			mReports.setEnabled(false);
			mLogs.setEnabled(false);
			mSecurity.setEnabled(false);
			mMaintenance.setEnabled(false);
			mFeatureOptions.setEnabled(false);
	        mAchTender.setEnabled(false);
	        mAchSale.setEnabled(false);
            mAchEcheck.setEnabled(false);
	        mCashTender.setEnabled(false);
	        mCashSale.setEnabled(false);
	        mCashReturn.setEnabled(false);
	        mCreditTender.setEnabled(false);
	        mCreditSale.setEnabled(false);
	        mCreditAuthOnly.setEnabled(false);
	        mCreditForce.setEnabled(false);
	        mCreditReturn.setEnabled(false);
	        mCreditRetry.setEnabled(false);
	        mCreditVoid.setEnabled(false);
	        mGiftTender.setEnabled(false);
	        mGiftActivate.setEnabled(false);
	        mGiftAddValue.setEnabled(false);
	        mGiftBalanceInquiry.setEnabled(false);
	        mGiftCharge.setEnabled(false);
	        mGiftDeactivate.setEnabled(false);
	        mGiftRefund.setEnabled(false);
            mCheckTender.setEnabled(false);
            mCheckSale.setEnabled(false);
		}
		
        // Done and Cancel are plain TextViews with click listeners; both finish the activity, and
        // only Done attaches a result intent.
        TextView tv = (TextView)findViewById(R.id.done);
        tv.setOnClickListener(done_listener);
        
        tv = (TextView)findViewById(R.id.cancel);
        tv.setOnClickListener(cancel_listener);
        
		// start the animation now
        AnimUtils.startZoomIn(findViewById(R.id.mainLayout), 300L);
    }
	/**
	 * Runs only for the five tender boxes, and only for non-admins. A tender box drives its whole
	 * group: its sub-boxes follow its checked state, and unchecking also disables them. Checking
	 * it again re-checks and re-enables them. A tender loaded unchecked from the mask leaves its
	 * sub-boxes enabled until the user toggles it.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    // setChecked also works on a disabled box, so in each branch the order of the checked and
	    // enabled calls does not change the outcome.
	    if (buttonView == mAchTender) {
    		mAchSale.setChecked(isChecked);
    		mAchEcheck.setChecked(isChecked);
    		
    		mAchSale.setEnabled(isChecked);
    		mAchEcheck.setEnabled(isChecked);
	    } else if (buttonView == mCashTender) {
    		mCashSale.setChecked(isChecked);
    		mCashReturn.setChecked(isChecked);
    		
    		mCashSale.setEnabled(isChecked);
    		mCashReturn.setEnabled(isChecked);
	    } else if (buttonView == mCreditTender) {
    		// All six credit sub-boxes follow the tender together: after credit tender is
    		// unchecked, every credit bit from 0x40 through 0x1000 reads 0 in getMask.
    		mCreditSale.setChecked(isChecked);
    		mCreditAuthOnly.setChecked(isChecked);
    		mCreditForce.setChecked(isChecked);
    		mCreditReturn.setChecked(isChecked);
    		mCreditVoid.setChecked(isChecked);
    		mCreditRetry.setChecked(isChecked);
    		
    		mCreditSale.setEnabled(isChecked);
    		mCreditAuthOnly.setEnabled(isChecked);
    		mCreditForce.setEnabled(isChecked);
    		mCreditReturn.setEnabled(isChecked);
    		mCreditVoid.setEnabled(isChecked);
    		mCreditRetry.setEnabled(isChecked);
	    } else if (buttonView == mGiftTender) {
    		mGiftActivate.setChecked(isChecked);
    		mGiftAddValue.setChecked(isChecked);
    		mGiftBalanceInquiry.setChecked(isChecked);
    		mGiftCharge.setChecked(isChecked);
    		mGiftDeactivate.setChecked(isChecked);
    		mGiftRefund.setChecked(isChecked);
    		
    		mGiftActivate.setEnabled(isChecked);
    		mGiftAddValue.setEnabled(isChecked);
    		mGiftBalanceInquiry.setEnabled(isChecked);
    		mGiftCharge.setEnabled(isChecked);
    		mGiftDeactivate.setEnabled(isChecked);
    		mGiftRefund.setEnabled(isChecked);
	    } else if (buttonView == mCheckTender) {
            mCheckSale.setChecked(isChecked);
            
            mCheckSale.setEnabled(isChecked);
	    }
	}
    /**
     * This field initializer runs when the activity object is built, before onCreate; getMask is
     * only reached on a click, after onCreate has filled in the checkbox fields.
     */
    private View.OnClickListener done_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			// The mask goes back under the same "securityMask" key that onCreate read it from.
			i.putExtra("securityMask", getMask());
			setResult(RESULT_OK, i);
			finish();
		}
    };
    private View.OnClickListener cancel_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// No result intent is attached, so no mask is returned.
			setResult(RESULT_CANCELED);
			finish();
		}
    };
	/**
	 * Builds the security mask from the current checkbox states.
	 */
	private int getMask() {
		// Starts from 0 and ORs in one bit per checked box, so any incoming bit that no box maps
		// (0x400000, 0x800000 and the top two bits) comes back cleared. isChecked ignores
		// visibility and enabled state, so hidden and disabled boxes count as well. Example: with
		// only Logs and cash sale checked, the result is 0x2000000 | 0x20 = 0x2000020.
		int i = 0;
		// get the settings
		if (mSetup.isChecked()) i |= 0x20000000;
		if (mReports.isChecked()) i |= 0x1000000;
		if (mLogs.isChecked()) i |= 0x2000000;
		if (mSecurity.isChecked()) i |= 0x4000000;
		if (mMaintenance.isChecked()) i |= 0x8000000;
		if (mFeatureOptions.isChecked()) i |= 0x10000000;
		if (mAchTender.isChecked()) i |= 1;
		if (mAchSale.isChecked()) i |= 4;
		if (mAchEcheck.isChecked()) i |= 2;
		if (mCashTender.isChecked()) i |= 0x8;
		if (mCashSale.isChecked()) i |= 0x20;
		if (mCashReturn.isChecked()) i |= 0x10;
		if (mCreditTender.isChecked()) i |= 0x40;
		if (mCreditSale.isChecked()) i |= 0x800;
		if (mCreditAuthOnly.isChecked()) i |= 0x80;
		if (mCreditForce.isChecked()) i |= 0x100;
		if (mCreditReturn.isChecked()) i |= 0x400;
		if (mCreditRetry.isChecked()) i |= 0x200;
		if (mCreditVoid.isChecked()) i |= 0x1000;
		if (mGiftTender.isChecked()) i |= 0x2000;
		if (mGiftActivate.isChecked()) i |= 0x4000;
		if (mGiftAddValue.isChecked()) i |= 0x8000;
		if (mGiftBalanceInquiry.isChecked()) i |= 0x10000;
		if (mGiftCharge.isChecked()) i |= 0x20000;
		if (mGiftDeactivate.isChecked()) i |= 0x40000;
		if (mGiftRefund.isChecked()) i |= 0x80000;
        if (mCheckTender.isChecked()) i |= 0x100000;
        if (mCheckSale.isChecked()) i |= 0x200000;

		return i;
	}
}
