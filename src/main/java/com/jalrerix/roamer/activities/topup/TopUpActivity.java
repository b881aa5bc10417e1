/*
 * Shows a top-up screen where the user picks a package, a payment method and optionally a promo
 * code, then starts a payment. Packages come from a string in the launching intent or in saved
 * state. TopUpController.generatePackages parses that string into radio buttons, and the buttons
 * are rebuilt whenever a validated promo code changes the bonus or discount labels. Selection
 * listeners write currentPrice, currentPriceUSD, currentFreeSim and currentMethod, which enable
 * the proceed button and feed proceedWithTopUp. Free-SIM purchases open a browser page, while
 * other purchases go through TopUpController.makePayment, and results come back through
 * onActivityResult.
 */
package com.jalrerix.roamer.activities.topup;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrerix.framework.activity.RoamerMenuActivity;
import com.jalrerix.framework.views.ClearableEditText;
import com.jalrerix.framework.views.RoamerRadioGroup;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.currencies.CurrencyController;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedList;

public class TopUpActivity extends RoamerMenuActivity {

	/**
	 * Request code that onActivityResult treats as a payment result: RESULT_OK tracks the payment,
	 * shows a success message, refreshes the user status and closes the screen.
	 */
	public static int ACTIVITY_STRIPE_PAYMENT = 20;

	TopUpController mTopUpController;
	/**
	 * Raw package description, read from the intent extra or saved state and parsed again on every
	 * setUpPackages call.
	 */
	private String packages;
	RoamerRadioGroup mPackageContainer;
	RoamerRadioGroup mPaymentMethods;
	/**
	 * Free-SIM packages gathered by the latest setUpPackages run and offered in the proceed
	 * dialog.
	 */
	LinkedList<TopUpController.TopUpPackage> mFreeSIMList;
	Button mProceedButton;
	ClearableEditText mPromoCode;

	/**
	 * Selection state: NONE or null means nothing is chosen, and checkPaymentButton keeps proceed
	 * disabled until both a method and a price are set.
	 */
	TopUpController.PaymentMethod currentMethod = TopUpController.PaymentMethod.NONE;
	/**
	 * Price string sent for payment, already reduced by promoDiscountValue when a discount code is
	 * active.
	 */
	String currentPrice = null;
	/**
	 * Undiscounted price of the selected package, used after a rebuild to click the same package
	 * again.
	 */
	Double currentPackagePrice = null;
	String currentPriceUSD = null;
	boolean currentFreeSim = false;

	/**
	 * Set to true once any parsed package is free-SIM and never set back to false in this class.
	 */
	boolean haveFreeSIMOffer = false;

	int ACTIVITY_REQUEST_CODE_PROMO = 10;
	View qrScanButton;

	/**
	 * Empty means no accepted code. After a successful check at most one of the three promo values
	 * is nonzero, because onSuccess resets all of them before setting one.
	 */
	String validatedCode = "";
	double promoBonusPercent = 0;
	double promoBonusValue = 0;
	double promoDiscountValue = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_up);

		// Restoring the string saved in onSaveInstanceState lets a recreated activity rebuild the
		// same packages.
		if (savedInstanceState != null) {
			packages = savedInstanceState.getString("packages");
		} else {
			packages = getIntent().getStringExtra("packages");
		}

		mTopUpController = TopUpController.getInstance(this);

		// setUpPackages runs again in onResume, so on first start the list is built twice.
		setUpPackages();
		setUpPaymentMethods();


		mPromoCode = (ClearableEditText) findViewById(R.id.promo_code);
		// AllCaps upper-cases typed codes before they are checked.
		mPromoCode.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
		qrScanButton = findViewById(R.id.qr_scan);

		qrScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent qrScanIntent = new Intent(mRoamerActivity, TopUpQRScanActivity.class);
				startActivityForResult(qrScanIntent, ACTIVITY_REQUEST_CODE_PROMO);
			}
		});

		View touchInterceptor = findViewById(R.id.touch_interceptor);
		// Returns false so the touch still reaches the views below. A down touch outside the promo
		// field's on-screen rectangle clears its focus and hides the keyboard, and the focus
		// listener then validates the code.
		touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (mPromoCode.isFocused()) {
						Rect outRect = new Rect();
						mPromoCode.getGlobalVisibleRect(outRect, null);
						if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
							mPromoCode.clearFocus();
							InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
					}
				}
				return false;
			}
		});

		mPromoCode.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus is the main trigger for checking the entered code.
				if (!hasFocus) {
					promoCodeChanged();
				}
			}
		});

		mPromoCode.getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Any edit turns the text black again, removing the orange mark of an
						// accepted code.
						mPromoCode.getEditText().setTextColor(getResources().getColor(R.color.black));
					}
				});
				// Text set from code while the field is unfocused, such as a scanned QR result, is
				// checked right away.
				if (!mPromoCode.getEditText().hasFocus()) {
					promoCodeChanged();
				}
			}
		});

		mProceedButton = (Button) findViewById(R.id.proceed);
		mProceedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String promoCode;
				// Only a code the server accepted is sent; otherwise the payment gets null.
				if (!Utils.isStringEmpty(validatedCode)) {
					promoCode = validatedCode;
				} else {
					promoCode = null;
				}

				if (currentMethod != TopUpController.PaymentMethod.NONE) {
					if (!Utils.isStringEmpty(currentPrice)) {
						// When any free-SIM package exists, a dialog offers one before paying. If
						// the selected package is not free-SIM, every free-SIM package is listed;
						// if it is, only the one whose price string equals currentPrice is listed.
						if (haveFreeSIMOffer) {
							final ArrayList<String> actions = new ArrayList<>();
							final ArrayList<Double> actionPackages = new ArrayList<>();
							final ArrayList<Double> actionPackagesUSD = new ArrayList<>();

							if (!currentFreeSim) {
								for (TopUpController.TopUpPackage p : mFreeSIMList) {
									actions.add(p.label + " +\u00A0" + getString(R.string.top_up_package_free_sim).replace("\n", "\u00A0"));
									actionPackages.add(p.price);
									actionPackagesUSD.add(p.priceUSD);
								}
							} else {
								for (TopUpController.TopUpPackage p : mFreeSIMList) {
									if (p.price.toString().equals(currentPrice)) {
										actions.add(p.label + " +\u00A0" + getString(R.string.top_up_package_free_sim).replace("\n", "\u00A0"));
										actionPackages.add(p.price);
										actionPackagesUSD.add(p.priceUSD);
									}
								}
							}
							// The decline option is always last, so its index equals
							// actionPackages.size().
							actions.add(getString(R.string.top_up_free_sim_dont_want));

							new MaterialDialog.Builder(mRoamerActivity)
									.title(getString(R.string.top_up_free_sim_title))
									.positiveText(R.string.dialog_button_cancel)
									.content(getString(R.string.top_up_free_sim_body))
									.items(actions.toArray(new String[actions.size()]))
									.itemsCallback(new MaterialDialog.ListCallback() {
										@Override
										public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
											// Example: with two free-SIM packages, indices 0 and 1
											// pick a package and take its price, and index 2
											// declines. Either way the payment proceeds and the
											// offer preference is turned off. The cancel button
											// only closes the dialog.
											if (which < actionPackages.size()) {
												currentFreeSim = true;
												currentPrice = actionPackages.get(which).toString();
												currentPriceUSD = actionPackagesUSD.get(which).toString();
												proceedWithTopUp(promoCode);
												mRoamerUser.Preferences.OFFER_FREE_SIM_TOP_UP.set(false);
											} else {
												currentFreeSim = false;
												proceedWithTopUp(promoCode);
												mRoamerUser.Preferences.OFFER_FREE_SIM_TOP_UP.set(false);
											}
										}
									})
									.show();
						} else {
							proceedWithTopUp(promoCode);
						}
					} else {
						ErrorUtils.showError(1310);
					}
				} else {
					ErrorUtils.showError(1311);
				}
			}
		});

		final RelativeLayout mainContainer = (RelativeLayout) findViewById(R.id.top_up_main_container);
		mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The root view is taller than the container by the keyboard height when the
				// keyboard is open. Below 150 dp the keyboard counts as closed, and clearing focus
				// then triggers promo validation.
				int heightDiff = mainContainer.getRootView().getHeight() - mainContainer.getHeight();
				float contentViewTop = Utils.convertPixelsToDp(heightDiff, getApplicationContext());

				// Soft keyboard is considered hidden when the height difference is small
				if (!(contentViewTop > 150)) {
					mPromoCode.getEditText().clearFocus();
				}
			}
		});

		AppTracker.getInstance().trackEvent("Page view", "Top up", null, null, null);
	}

	public void proceedWithTopUp(String promoCode) {
		// Free-SIM purchases are completed on a web page built here; all others go through the
		// controller.
		if (currentFreeSim) {
			String locale = mRoamerUser.Preferences.LOCALE.get();
			// The locale defaults to en when unset and is lower-cased otherwise.
			if (!Utils.isStringEmpty(locale)) {
				locale = locale.toLowerCase();
			} else {
				locale = "en";
			}

			// A null code becomes empty so the path segment is blank rather than the text null.
			if (promoCode == null) {
				promoCode = "";
			}
			StringBuilder url = new StringBuilder("https://topup-portal.example/");

			// The path holds locale, user id and promo code, followed by the first 8 characters of
			// the code's MD5 when a code is present.
			url.append(locale).append("/topup/").append(mRoamerUser.Preferences.USER_ID.get()).append("/").append(promoCode).append("/");

			if (!Utils.isStringEmpty(promoCode)) {
				url.append("" + Utils.md5(promoCode).substring(0, 8));
			}

			url.append("?package=").append(currentPrice);

			url.append("&method=");

			// Methods other than PayPal and Alipay, including CREDIT_CARD, map to cc.
			if (currentMethod == TopUpController.PaymentMethod.PAY_PAL) {
				url.append("paypal");
			} else if (currentMethod == TopUpController.PaymentMethod.ALIPAY) {
				url.append("alipay");
			} else {
				url.append("cc");
			}

			if (currentFreeSim) {
				url.append("&sim=1");
			}

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
			startActivity(browserIntent);
		} else {
			// Alipay is charged in USD with the package's USD price, and other methods in EUR with
			// currentPrice. For example, a 50 package with a 5 discount is charged as 45.0 EUR.
			mTopUpController.makePayment(currentMethod, currentMethod == TopUpController.PaymentMethod.ALIPAY ? currentPriceUSD : currentPrice, currentMethod == TopUpController.PaymentMethod.ALIPAY ? "USD" : "EUR", promoCode);
		}
	}

	private void promoCodeChanged() {
		String enteredPromoCode = mPromoCode.getText().toString();
		if (!Utils.isStringEmpty(enteredPromoCode)) {
			// The callback's onStart shows a spinner and onEnd hides it, wrapping the check.
			mTopUpController.checkPromoCode(enteredPromoCode, new TopUpController.PromoCodeCallback() {
				@Override
				public void onStart() {
					showProgress(R.string.spinner_promo_checking);
				}

				@Override
				public void onSuccess(TopUpController.PromoCode code) {
					// resetPromoCode(false) clears earlier values without rebuilding, so each
					// nonzero case rebuilds once after setting its value. Type 2 only clears
					// values, rebuilding if any were set. Unlisted types leave existing values as
					// they are.
					switch (code.type) {
						case 0:
							resetPromoCode(false);
							promoBonusPercent = Double.valueOf(code.amount);
							setUpPackages();
							break;

						case 1:
							resetPromoCode(false);
							promoBonusValue = Double.valueOf(code.amount);
							setUpPackages();
							break;

						case 6:
							resetPromoCode(false);
							promoDiscountValue = Double.valueOf(code.amount);
							setUpPackages();
							break;

						case 2:
							resetPromoCode();
							break;
					}

					// Every successful check stores the code, whatever its type, so it is sent
					// with the payment.
					validatedCode = code.code;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mPromoCode.getEditText().setTextColor(getResources().getColor(R.color.main_orange));
						}
					});

					// The Runnable given to the success dialog clears the field text on the UI
					// thread.
					mTopUpController.promoCodeSuccessDialog(code, new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mPromoCode.getEditText().setText("");
								}
							});
						}
					});
				}

				@Override
				public void onFail(int error) {
					// A rejected code drops any earlier promo state before the default failure
					// handling runs.
					resetPromoCode();
					super.onFail(error);
				}

				@Override
				public void onEnd() {
					hideProgress();
				}
			});
		} else {
			// An empty field clears any active promo.
			resetPromoCode();
		}
	}

	public void resetPromoCode() {
		resetPromoCode(true);
	}

	/**
	 * Packages are rebuilt only when some promo value was nonzero and update_packages is true. The
	 * colour and validatedCode are reset in every case.
	 */
	public void resetPromoCode(boolean update_packages) {
		if (promoBonusPercent > 0 || promoBonusValue > 0 || promoDiscountValue > 0) {
			promoBonusPercent = 0;
			promoBonusValue = 0;
			promoDiscountValue = 0;

			if (update_packages) {
				setUpPackages();
			}
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPromoCode.getEditText().setTextColor(getResources().getColor(R.color.black));
			}
		});
		validatedCode = "";
	}

	private void checkPaymentButton() {
		if (currentMethod != TopUpController.PaymentMethod.NONE && currentPrice != null) {
			mProceedButton.setEnabled(true);
		} else {
			mProceedButton.setEnabled(false);
		}
	}

	private void setUpPaymentMethods() {
		mPaymentMethods = (RoamerRadioGroup) findViewById(R.id.payment_methods);

		// On Click event for Single Radio Buttons
		RoamerRadioGroup.OnClickListener paymentMethodClickListener = new RoamerRadioGroup.OnClickListener() {
			@Override
			public void onClick(View v, boolean isChecked) {
				if (isChecked) {
					TopUpController.PaymentMethod checkedRadioButton = (TopUpController.PaymentMethod) v.getTag();
					currentMethod = checkedRadioButton;
				} else {
					currentMethod = TopUpController.PaymentMethod.NONE;
				}
				checkPaymentButton();
			}
		};

		mPaymentMethods.addRadio(getResources().getDrawable(R.drawable.logo_credit_card), TopUpController.PaymentMethod.CREDIT_CARD, paymentMethodClickListener);
		mPaymentMethods.addRadio(getResources().getDrawable(R.drawable.logo_paypal), TopUpController.PaymentMethod.PAY_PAL, paymentMethodClickListener);
		mPaymentMethods.addRadio(getResources().getDrawable(R.drawable.logo_alipay), TopUpController.PaymentMethod.ALIPAY, paymentMethodClickListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without data are ignored, whatever the request code.
		if (data != null) {
			if (requestCode == ACTIVITY_REQUEST_CODE_PROMO) {
				String result = data.getStringExtra("code");
				// setText fires afterTextChanged, which checks the scanned code if the field is
				// unfocused.
				mPromoCode.setText(result);
			} else if (requestCode == ACTIVITY_STRIPE_PAYMENT) {
				if (resultCode == RESULT_OK) {
					AppTracker.getInstance().trackEvent("Payments", "Stripe", "Success", "payment-success", currentPrice);
					ErrorUtils.showErrorMessage(getString(R.string.toast_payment_successfull), mRoamerActivity);

					showProgress(R.string.spinner_loading);
					// The screen closes only after the refreshed user status arrives.
					mRoamerUser.requestStatusUpdate(new HTTPDataReceiver() {
						@Override
						public void onDataReceived(HTTPDataEvent data) {
							hideProgress();
							finish();
						}
					});
				}
			} else {
				// All other request codes are passed to the controller.
				mTopUpController.processActivityResult(requestCode, resultCode, data);
			}
		}
	}

	private void setUpPackages() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPackageContainer = (RoamerRadioGroup) findViewById(R.id.package_container);
				// clearRadios drops the old selection, but the current* fields keep their values
				// so the matching package can be clicked again below.
				mPackageContainer.clearRadios();

				RoamerRadioGroup.OnClickListener clickListener = new RoamerRadioGroup.OnClickListener() {
					@Override
					public void onClick(View v, boolean isChecked) {
						if (isChecked) {
							TopUpController.TopUpPackage tag = (TopUpController.TopUpPackage) v.getTag();
							// Example: a 20 package with a 5 discount gives "15.0", while
							// currentPackagePrice stays 20.0.
							currentPrice = promoDiscountValue > 0 ? Double.valueOf(tag.price - promoDiscountValue).toString() : tag.price.toString();
							currentPackagePrice = tag.price;
							currentPriceUSD = tag.priceUSD.toString();
							currentFreeSim = tag.free_sim;
						} else {
							currentPrice = null;
							currentPackagePrice = null;
							currentPriceUSD = null;
							currentFreeSim = false;
						}
						checkPaymentButton();
					}
				};

				// The list starts empty on every rebuild so free-SIM entries are not duplicated.
				mFreeSIMList = new LinkedList<>();
				for (Object object : TopUpController.generatePackages(packages)) {
					try {
						TopUpController.TopUpPackage p = (TopUpController.TopUpPackage) object;
						double rawValue = p.price;
						String label = mCurrencyController.formatPrice(Double.valueOf(rawValue), true);

						Spannable spanText;

						// Tabs pad the label before the promo suffix according to price size: a
						// price of 5 gets three tabs, 50 gets two and 150 gets one.
						if ((promoBonusPercent > 0) || (promoBonusValue > 0) || (promoDiscountValue > 0)) {
							int labelLength = label.length();

							label += "\t";
							if (rawValue < 100) {
								label += "\t";
							}
							if (rawValue < 10) {
								label += "\t";
							}

							if (promoBonusPercent > 0) {
								// The bonus is rounded from price / 100 × percent; for example, 50
								// at 10 percent shows a bonus of 5.
								label += mRoamerActivity.getString(R.string.top_up_package_bonus, mRoamerActivity.mCurrencyController.formatPrice(Double.valueOf(Math.round(rawValue / 100D * promoBonusPercent)), true));
							} else if (promoBonusValue > 0) {
								label += mRoamerActivity.getString(R.string.top_up_package_bonus, mRoamerActivity.mCurrencyController.formatPrice(Double.valueOf(promoBonusValue), true));
							} else if (promoDiscountValue > 0) {
								label += mRoamerActivity.getString(R.string.top_up_package_discount, mRoamerActivity.mCurrencyController.formatPrice(Double.valueOf(promoDiscountValue), CurrencyController.DisplayPriceFormat.EMPTY_ZEROS, false, true));
							}

							spanText = new SpannableString(label);

							// Only the appended suffix is drawn at 75% size; the price keeps full
							// size.
							spanText.setSpan(new RelativeSizeSpan(0.75f), labelLength, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							spanText = new SpannableString(label);
						}

						// The stored label, including tabs and suffix, is reused as text in the
						// free-SIM dialog.
						p.label = label;

						if (p.free_sim) {
							mFreeSIMList.add(p);
							haveFreeSIMOffer = true;
						}

						View newItem = mPackageContainer.addRadio(spanText, p, p.free_sim, clickListener);

						// clearRadios drops the selection, so the package picked before is clicked
						// again to restore it after a rebuild, with the current discount.
						if (currentPackagePrice != null && rawValue == currentPackagePrice) {
							newItem.performClick();
						}
					} catch (Exception e) {
						// Any failure adds a placeholder radio with a formatted zero price and a
						// null tag, and the loop continues.
						e.printStackTrace();

						mPackageContainer.addRadio(mCurrencyController.formatPrice(Double.valueOf(0.0)), null, clickListener);
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.title_top_up);

		// Rebuilding on resume refreshes the package labels and re-selects the chosen package.
		setUpPackages();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so that onCreate can restore packages when the activity is recreated.
		outState.putString("packages", packages);
		super.onSaveInstanceState(outState);
	}
}
