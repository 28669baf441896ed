/*
 * Abstract dialog that asks for text. onCreate inflates popup_input and routes both buttons to
 * onClick, and a cancel is treated like the no button. Subclasses override the two hooks and read
 * getInput. setMessage may be called before the dialog is created, because onCreate applies the
 * stored text.
 */
package de.evlator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.evlator.gong.base.R;

public abstract class InputDialog extends Dialog implements View.OnClickListener
{
  private EditText aInput;
  private CharSequence aText;
  private TextView aTextView;

  public InputDialog(Context aContext)
  {
    this(aContext, R.style.AppTheme_Dialog);
  }

  public InputDialog(Context aContext, final int aTheme)
  {
    super(aContext, aTheme);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.popup_input);

    aInput = findViewById(R.id.popupdialog_input);
    aTextView = findViewById(R.id.popupdialog_message);
    // Applies any message stored by setMessage before creation; it is null if none was set.
    aTextView.setText(aText);
    findViewById(R.id.popupdialog_button_yes).setOnClickListener(this);
    findViewById(R.id.popupdialog_button_no).setOnClickListener(this);
    // Back or a touch outside also counts as "no", so onNoPressed covers both the button and
    // cancel.
    setOnCancelListener(new OnCancelListener() {
      public void onCancel(DialogInterface arg0)
      {
        onNoPressed();
      }
    });
  }

  /**
   * Before onCreate the view is null, so the text is only stored here.
   */
  public void setMessage(CharSequence aText)
  {
    this.aText = aText;
    if (aTextView != null)
      aTextView.setText(aText);
  }

  public final void onClick(View aView)
  {
    if (aView.getId() == R.id.popupdialog_button_yes)
    {
      // The hook runs before dismiss, so the input field can still be read inside it.
      onYesPressed();
      dismiss();
    }
    else if (aView.getId() == R.id.popupdialog_button_no)
    {
      onNoPressed();
      dismiss();
    }
  }

  public void onYesPressed()
  {
  }

  public void onNoPressed()
  {
  }

  public CharSequence getInput()
  {
    // Only valid after onCreate has run, because aInput is assigned there.
    return aInput.getText();
  }
}
