package de.evlator.text.style;

import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Convenience class for setting a shader on an arbitrary style using code.
 */
public class ShaderSpan extends CharacterStyle implements UpdateAppearance
{
  //{{ MEMBERS

  private Shader aShader;

  //}}

  //{{ METHODS

  public ShaderSpan(Shader pShader)
  {
    aShader = pShader;
  }

  /**
   * The shader replaces any color set earlier, and it is not cleared after this span ends.
   */
  @Override
  public void updateDrawState(TextPaint pPaint)
  {
    pPaint.setShader(aShader);
  }

  //}}

}
