package de.evlator.text.style;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Convenience class for setting a horizontal fade out starting with a solid color in left
 * and gradually getting transparent.
 * The advantage of this span is that if the fading starts inside a text, it will apply
 * the color of the text at that position
 */
public class HorizontalFadeOutSpan extends CharacterStyle implements UpdateAppearance
{
  //{{ MEMBERS

  private Shader aShader;
  //source of the fade color; the shader is rebuilt whenever its color changes
  private ColorSpan aColorSpan;
  //the color the last time the shader was generated
  private int aShaderColor;
  /**
   * Horizontal extent of the fade in pixels; the gradient ends fully transparent at aOffX plus
   * this width.
   */
  private float aWidth;
  private float aOffX;

  //}}

  //{{ METHODS

  public HorizontalFadeOutSpan(ColorSpan pColorSpan, float pWidth, float pOffX)
  {
    aColorSpan = pColorSpan;
    aWidth = pWidth;
    aOffX = pOffX;
  }

  /**
   * This variant has no ColorSpan, so the shader is built once here and never rebuilt.
   */
  public HorizontalFadeOutSpan(int pColor, float pWidth, float pOffX)
  {
    //We don't need to check if the color changes as color and shader will not change
    aShader = new LinearGradient(pOffX, 0, pOffX + pWidth, 0, pColor, pColor & 0xFFFFFF, Shader.TileMode.CLAMP);
  }

  @Override
  public void updateDrawState(TextPaint pPaint)
  {
    // The shader is rebuilt lazily on first draw and whenever the linked span's color differs from
    // the one it was built with, so color changes show without recreating this span.
    if (aColorSpan != null && (aShader == null || aShaderColor != aColorSpan.getColor()))
    {
      aShaderColor = aColorSpan.getColor();
      // Masking with 0xFFFFFF keeps the RGB but zeroes alpha; for example 0xFF336699 fades to
      // 0x00336699.
      aShader = new LinearGradient(aOffX, 0, aOffX + aWidth, 0, aShaderColor, aShaderColor & 0xFFFFFF, Shader.TileMode.CLAMP);
    }
    pPaint.setShader(aShader);
  }

  //}}

}
