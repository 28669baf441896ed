/*
 * Abstract yes/no dialog. onCreate inflates popup_yesno, shows the stored message and routes both
 * buttons to onClick, and a cancel calls onNoPressed. The message can be text or a resource id and
 * can be set before or after creation. Each setter clears the other form, so the last call wins.
 */
package de.evlator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.evlator.gong.base.R;

public abstract class YesNoDialog extends Dialog implements View.OnClickListener
{
  private TextView aTextView;
  private CharSequence aText;
  private int aTextResId;

  public YesNoDialog(Context aContext)
  {
    this(aContext, R.style.AppTheme_Dialog);
  }

  public YesNoDialog(Context aContext, final int aTheme)
  {
    super(aContext, aTheme);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.popup_yesno);

    aTextView = findViewById(R.id.popupdialog_message);
    // Stored text takes precedence, and a resource id of 0 means none was set.
    if (aText != null)
      aTextView.setText(aText);
    else if (aTextResId != 0)
      aTextView.setText(aTextResId);
    findViewById(R.id.popupdialog_button_yes).setOnClickListener(this);
    findViewById(R.id.popupdialog_button_no).setOnClickListener(this);
    // Back or a touch outside is treated as "no".
    setOnCancelListener(new OnCancelListener() {
      public void onCancel(DialogInterface arg0)
      {
        onNoPressed();
      }
    });
  }

  public void setMessage(CharSequence aText)
  {
    this.aText = aText;
    // Resets the resource id so that onCreate shows this text instead.
    aTextResId = 0;
    if (aTextView != null)
      aTextView.setText(aText);
  }

  public void setMessage(int aTextResId)
  {
    // Clears the text so that onCreate falls through to the resource id.
    this.aText = null;
    this.aTextResId = aTextResId;
    if (aTextView != null)
      aTextView.setText(aTextResId);
  }

  public final void onClick(View aView)
  {
    if (aView.getId() == R.id.popupdialog_button_yes)
    {
      // The hook runs before dismiss, while the dialog is still showing.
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
}
