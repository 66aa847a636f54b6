/*
 * Calculator-style keypad dialog for entering a money amount. The amount is held as a long in
 * hundredths, or as a whole number when digitsOnly is set. Digit buttons edit the text field
 * through OnNumberClickListener. OnCommandClickListener handles clear, backspace, dot, the four
 * operators, equals and OK. Operators fold the number on screen into amount through
 * calcLastOperation and keep the operator in lastOperation until the next number is folded in. OK
 * settles the final amount, calls the sign listener if an operator was used, then calls the amount
 * listener, resets the calculator state and dismisses.
 */
package com.dalrevio.moneydroid.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.util.MDLog;

public class NumbersDialog extends Dialog {
	private final static String tag = NumbersDialog.class.getSimpleName();
	
	final private static int NONE=0;
	final private static int PLUS=1;
	final private static int MINUS=2;
	final private static int MULTIPLY=3;
	final private static int DIVIDE=4;
	
	public static final int RESULT_CANCEL = 0;
	public static final int RESULT_OK = 1;	

	private OnAmountSetListener OnAmountSetListener;
	private OnSignSetListener OnSignSetListener;
	
	/**
	 * Running total in hundredths (1234 means 12.34) unless digitsOnly is set; setText and
	 * getEnteredAmount convert between it and the text field.
	 */
	private long amount = 0;
	/**
	 * Set by any operator button; on OK it decides whether the sign listener is called, and then
	 * it is reset.
	 */
	boolean calcUsed = false;
	/**
	 * True right after an operator: the next digit or dot starts a fresh number instead of
	 * appending, and calcLastOperation skips folding, so pressing two operators in a row only
	 * swaps the pending operator.
	 */
	boolean clearField = false;
	private boolean digitsOnly = false;
	/**
	 * Operator waiting to be applied to amount with the next entered number; NONE means the field
	 * value simply replaces amount.
	 */
	private int lastOperation = NONE;
	EditText et;
	Context context;
	
	View.OnClickListener OnCommandClickListener =
		new View.OnClickListener() {
			public void onClick(View v) {
				String text = et.getText().toString();

				if (v.getId() == R.id.dialog_numbers_clear_bt) {
					setAmount(0);
					setText(0);
				}
				else if (v.getId() == R.id.dialog_numbers_backspace_bt) {
					// Drops the last character; an empty field stays empty.
					et.setText(text.substring(0, text.length()>0 ? text.length()-1 : 0));
				}
				else if (v.getId() == R.id.dialog_numbers_plus_bt) {
					// Each operator folds the pending operation into amount first, shows the
					// running total, marks the field to be replaced by the next keypress and
					// records itself as pending.
					calcUsed = true;
					calcLastOperation();
					setText(amount);
					clearField = true;
					lastOperation = PLUS;
				}
				else if (v.getId() == R.id.dialog_numbers_minus_bt) {
					calcUsed = true;
					calcLastOperation();
					setText(amount);
					clearField = true;
					lastOperation = MINUS;
				}
				else if (v.getId() == R.id.dialog_numbers_multiply_bt) {
					calcUsed = true;
					calcLastOperation();
					setText(amount);
					clearField = true;
					lastOperation = MULTIPLY;
				}
				else if (v.getId() == R.id.dialog_numbers_divide_bt) {
					calcUsed = true;
					calcLastOperation();
					setText(amount);
					clearField = true;
					lastOperation = DIVIDE;
				}
				else if (v.getId() == R.id.dialog_numbers_dot_bt) {
					// After an operator the dot starts a new number as "0.", and the check below
					// then finds the dot and adds nothing more.
					if (clearField) {
						et.setText("0.");
						clearField = false;
					}
					
					// Only one dot is allowed, and a leading "0" is inserted so the field never
					// starts with a bare dot.
					if (!et.getText().toString().contains(".")) {
						if (et.getText().toString().equals(""))
							et.append("0");
						et.append(".");
					}
				}
				else if (v.getId() == R.id.dialog_numbers_equals_bt) {
					// Equals does nothing unless an operator is pending.
					if (lastOperation != NONE) {
						calcLastOperation();
						setText(amount);
					}
				}
				else if (v.getId() == R.id.dialog_numbers_ok_bt) {
					// With no operator pending, the field value becomes the amount; otherwise the
					// pending operator is applied to it.
					if (lastOperation == NONE)
						setAmount(getEnteredAmount());
					else
						calcLastOperation();
					// The sign listener runs before the amount listener. OnAmountSetListener is
					// called without a null check, so it must be set through a constructor or the
					// setter before OK is pressed.
					if (calcUsed) {
						OnSignSetListener.onSignSet(amount);
					}
					OnAmountSetListener.onAmountSet(amount);
					// Resetting here lets the same dialog start a fresh calculation if it is shown
					// again.
					lastOperation=NONE;
					clearField=false;
					calcUsed = false;
					dismiss();
				}
			}
		};

	View.OnClickListener OnNumberClickListener =
		new View.OnClickListener() {
			public void onClick(View v) {
				// A pending clear after an operator, or a lone "0", is replaced by the pressed
				// digit.
				if (clearField) {
					et.setText("");
					clearField = false;
				}
				if (et.getText().toString().equals("0"))
					et.setText("");
				
				//prevent entering more than 2 digits after point
				String s;
				if ((s=et.getText().toString()).contains(".")) {
					// Appends only while at most one digit follows the dot: for "12.3" the dot is
					// at index 2 and 4-2=2 allows "12.34", after which 5-2=3 blocks further
					// digits.
					if (s.length()-s.indexOf(".", 0)<=2)
						et.append(((Button)v).getText());
				}
				else
					et.append(((Button)v).getText());
			}
		};
	
	private int result = 0;

	public NumbersDialog(Context c) {
		super(c);
		context = c;

		// The field is always null at this point, so every dialog starts with a no-op sign
		// listener that OK can call without a null check; the three-argument constructor replaces
		// it.
		if (OnSignSetListener == null)
			setOnSignSetListener(new OnSignSetListener(){
				public void onSignSet(long l) {}
			});
		
		// init has to run before anything touches et, since it inflates the layout and looks the
		// field up.
		init();
	}

	public NumbersDialog(Context c, OnAmountSetListener OnAmountSetListener) {
		this(c);
		setOnAmountSetListener(OnAmountSetListener);
	}

	public NumbersDialog(Context c, OnAmountSetListener OnAmountSetListener,
			OnSignSetListener OnSignSetListener) {
		this(c, OnAmountSetListener);
		setOnSignSetListener(OnSignSetListener);
	}

	/**
	 * Applies lastOperation to amount using the number in the field. It returns with no change
	 * when that number is zero or the field is awaiting a clear; this also keeps DIVIDE from
	 * dividing by zero and leaves the pending operator in place.
	 */
	private void calcLastOperation() {
		long number = getEnteredAmount();
		if (number == 0 || clearField) return;

		switch (lastOperation) {
		case NONE:
			amount = number;
			break;
		case PLUS:
			amount+=number;
			lastOperation=NONE;
			break;
		case MINUS:
			amount-=number;
			lastOperation=NONE;
			break;
		case MULTIPLY:
			// number is in hundredths, so it is scaled down first: 250 (2.50) * 300/100 gives 750
			// (7.50), and the compound assignment truncates the float product to long.
			amount*=(number/100f);
			lastOperation=NONE;
			break;
		case DIVIDE:
			// Multiplies by 100 to keep hundredths: 750*100/300 = 250.0, which rounds to 250
			// (2.50).
			float tmp = (amount*100f/number);
			amount=Math.round((double) tmp);
			lastOperation=NONE;
			break;

		default:
			break;
		}
	}
	
	/**
	 * Reads the field as hundredths: "12.34" gives 1234, and "" or "-" gives 0. The half-unit
	 * nudge before the cast keeps float error such as 1233.9999 from truncating to 1233. On a
	 * parse failure the error is logged and 0 is returned, because temp is still 0 and the nudge
	 * is skipped.
	 */
	private long getEnteredAmount() {
		float temp = 0;
		String text = et.getText().toString();
		try {
			if (text.equals("-") || text.equals(""))
				temp = 0;
			else {
				temp = Float.valueOf(text);
				if (!digitsOnly)
					temp *= 100;
			}
			
			// round half away from zero before truncating to long
			if (temp < 0)
				temp -= .5f;
			else
				temp += .5f;
		}
		catch (NumberFormatException e) {
			MDLog.e(tag, "wrong number: " + et.getText().toString());
		}
		
		return (long) temp;
	}

	/**
	 * Returns the int stored by setResult, widened to long.
	 */
	public long getResult() {
		return result;
	}

	/**
	 * Inflates the layout and wires the digit buttons to OnNumberClickListener and the command
	 * buttons to OnCommandClickListener, labelling the command buttons in code; the OK button
	 * keeps its label from the layout.
	 */
	private void init() {
		this.setTitle(R.string.dialog_numbers_title);
		this.setContentView(R.layout.dialog_numbers);

		//these are the numbers we shall look at :)
		et = (EditText) findViewById(R.id.dialog_numbers_et);

		Button number_bt = (Button) findViewById(R.id.dialog_numbers_bt1);
		number_bt.setOnClickListener(OnNumberClickListener);
		
		Button number_bt1 = (Button) findViewById(R.id.dialog_numbers_bt2);
		number_bt1.setOnClickListener(OnNumberClickListener);
		
		Button number_bt2 = (Button) findViewById(R.id.dialog_numbers_bt3);
		number_bt2.setOnClickListener(OnNumberClickListener);
		
		Button number_bt3 = (Button) findViewById(R.id.dialog_numbers_bt4);
		number_bt3.setOnClickListener(OnNumberClickListener);
		
		Button number_bt4 = (Button) findViewById(R.id.dialog_numbers_bt5);
		number_bt4.setOnClickListener(OnNumberClickListener);
		
		Button number_bt5 = (Button) findViewById(R.id.dialog_numbers_bt6);
		number_bt5.setOnClickListener(OnNumberClickListener);
		
		Button number_bt6 = (Button) findViewById(R.id.dialog_numbers_bt7);
		number_bt6.setOnClickListener(OnNumberClickListener);
		
		Button number_bt7 = (Button) findViewById(R.id.dialog_numbers_bt8);
		number_bt7.setOnClickListener(OnNumberClickListener);
		
		Button number_bt8 = (Button) findViewById(R.id.dialog_numbers_bt9);
		number_bt8.setOnClickListener(OnNumberClickListener);
		
		Button number_bt9 = (Button) findViewById(R.id.dialog_numbers_bt0);
		number_bt9.setOnClickListener(OnNumberClickListener);
		
		Button command_bt = (Button) findViewById(R.id.dialog_numbers_clear_bt);
		command_bt.setOnClickListener(OnCommandClickListener);
		command_bt.setText("CA");
		
		Button command_bt1 = (Button) findViewById(R.id.dialog_numbers_plus_bt);
		command_bt1.setOnClickListener(OnCommandClickListener);
		command_bt1.setText("+");
		
		Button command_bt2 = (Button) findViewById(R.id.dialog_numbers_minus_bt);
		command_bt2.setOnClickListener(OnCommandClickListener);
		command_bt2.setText("-");
		
		Button command_bt3 = (Button) findViewById(R.id.dialog_numbers_multiply_bt);
		command_bt3.setOnClickListener(OnCommandClickListener);
		command_bt3.setText("*");
		
		Button command_bt4 = (Button) findViewById(R.id.dialog_numbers_divide_bt);
		command_bt4.setOnClickListener(OnCommandClickListener);
		command_bt4.setText("/");
		
		Button command_bt5 = (Button) findViewById(R.id.dialog_numbers_equals_bt);
		command_bt5.setOnClickListener(OnCommandClickListener);
		command_bt5.setText("=");
		
		Button command_bt6 = (Button) findViewById(R.id.dialog_numbers_dot_bt);
		command_bt6.setOnClickListener(OnCommandClickListener);
		command_bt6.setText(".");
		
		Button command_bt7 = (Button) findViewById(R.id.dialog_numbers_backspace_bt);
		command_bt7.setOnClickListener(OnCommandClickListener);
		command_bt7.setText("<"); 
		
		Button command_bt8 = (Button) findViewById(R.id.dialog_numbers_ok_bt);
		command_bt8.setOnClickListener(OnCommandClickListener);
	}
	
	public boolean isDigitsOnly() {
		return digitsOnly;
	}
	
	/**
	 * Refreshes the field from amount each time the dialog starts. In digitsOnly mode the
	 * operator, equals and dot buttons are disabled, and an amount of 1 or less shows as an empty
	 * field.
	 */
	@Override
	public void onStart() {
		setText(amount);
		if (digitsOnly) {
			setOperationsEnabled(false);
			if (amount <= 1)
				setText("");
				
		}
	}
	
	public void setAmount(long l) {
		amount = l;
	}
	
	public void setDigitsOnly(boolean digitsOnly) {
		this.digitsOnly = digitsOnly;
	}
	
	final public void setOnAmountSetListener(OnAmountSetListener OnAmountSetListener) {
		this.OnAmountSetListener = OnAmountSetListener;
	}

	final public void setOnSignSetListener(OnSignSetListener OnSignSetListener) {
		this.OnSignSetListener = OnSignSetListener;
	}
	
	/**
	 * Toggles only the operator, equals and dot buttons; the digits, clear, backspace and OK stay
	 * usable.
	 */
	public void setOperationsEnabled(boolean enabled) {
		Button command_bt1 = (Button) findViewById(R.id.dialog_numbers_plus_bt);
		command_bt1.setEnabled(enabled);
		
		Button command_bt2 = (Button) findViewById(R.id.dialog_numbers_minus_bt);
		command_bt2.setEnabled(enabled);
		
		Button command_bt3 = (Button) findViewById(R.id.dialog_numbers_multiply_bt);
		command_bt3.setEnabled(enabled);
		
		Button command_bt4 = (Button) findViewById(R.id.dialog_numbers_divide_bt);
		command_bt4.setEnabled(enabled);
		
		Button command_bt5 = (Button) findViewById(R.id.dialog_numbers_equals_bt);
		command_bt5.setEnabled(enabled);
		
		Button command_bt6 = (Button) findViewById(R.id.dialog_numbers_dot_bt);
		command_bt6.setEnabled(enabled);
	}

	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * 0 shows as "0"; otherwise hundredths are shown as a float, so 1234 shows "12.34" and 1200
	 * shows "12.0". In digitsOnly mode the number is shown as it is.
	 */
	public void setText(long l) {
		if (l == 0)
			setText("0");
		else if (digitsOnly)
			setText(String.valueOf(l));
		else
			setText(String.valueOf(l / 100f));
	}
	public void setText(String text) {
		et.setText(text);
	}
	
	/**
	 * Receives the final amount, in the same units as amount, when OK is pressed.
	 */
	public interface OnAmountSetListener {
		public void onAmountSet(long amount);
	}

	/**
	 * Called on OK only when an operator was used during entry, and it receives the computed
	 * amount.
	 */
	public interface OnSignSetListener {
		public void onSignSet(long amount);
	}
}
