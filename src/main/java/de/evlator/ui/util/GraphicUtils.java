package de.evlator.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import de.evlator.gong.base.R;
import de.evlator.util.Log;

/**
 * Static helpers for touch distances, midpoints, scale factors, alpha cropping, bitmap sample
 * sizes and drawable-to-bitmap conversion; the private constructor prevents instances.
 */
public class GraphicUtils {

	// --------------------------------------------------------------------------------
	// GraphicUtils
	// --------------------------------------------------------------------------------

	private GraphicUtils() {

		// do nothing
	}

	// --------------------------------------------------------------------------------
	// GraphicUtils Distances
	// --------------------------------------------------------------------------------

	/**
	 * Berechnet die Distanz zwischen zwei Punkten.
	 * @param aPoint Punkt
	 * @param aPoint2 Punkt
	 * @return Distanz der Punkte
	 */
	public static float distance(PointF aPoint, PointF aPoint2) {

		return distance(aPoint.x, aPoint.y, aPoint2.x, aPoint2.y);
	}

	/**
	 * Berechnet die Distanz zwischen einem Punkt und einer Koordinate.
	 * @param aPoint Punkt
	 * @param x X - Koordinate
	 * @param y Y - Koordinate
	 * @return Distanz des Punktes und der Koordinate
	 */
	public static float distance(PointF aPoint, float x, float y) {

		return distance(aPoint.x, aPoint.y, x, y);
	}

	/**
	 * Berechnet die Distanz zwischen einem MotionEvent und einer Koordinate.
	 * @param aMotionEvent MotionEvent (Pointer des Action - Index)
	 * @param x X - Koordinate
	 * @param y Y - Koordinate
	 * @return Distanz des MotionEvent und der Koordinate
	 */
	public static float distance(MotionEvent aMotionEvent, float x, float y) {

		// Uses the pointer that triggered the action, so on ACTION_POINTER_DOWN/UP this is the
		// secondary finger, not pointer 0.
		int aPointerIndex = aMotionEvent.getActionIndex();
		return distance(aMotionEvent.getX(aPointerIndex), aMotionEvent.getY(aPointerIndex), x, y);
	}

	/**
	 * Berechnet die Distanz zwischen einem MotionEvent und einer Koordinate.
	 * @param aMotionEvent MotionEvent mit dem Index 0
	 * @param x X - Koordinate
	 * @param y Y - Koordinate
	 * @return Distanz des MotionEvent und der Koordinate
	 */
	public static float distanceRaw(MotionEvent aMotionEvent, float x, float y) {

		// getRawX/getRawY are screen coordinates of the first pointer only, so x and y must be in
		// screen space as well.
		return distance(aMotionEvent.getRawX(), aMotionEvent.getRawY(), x, y);
	}

	/**
	 * Berechnet die Distanz zwischen einem Punkt und einem MotionEvent.
	 * @param aPoint Punkt
	 * @param aMotionEvent MotionEvent (Pointer des Action - Index)
	 * @return Distanz des Punktes und des MotionEvent
	 */
	public static float distance(PointF aPoint, MotionEvent aMotionEvent) {

		int aPointerIndex = aMotionEvent.getActionIndex();
		return distance(aPoint.x, aPoint.y, aMotionEvent.getX(aPointerIndex), aMotionEvent.getY(aPointerIndex));
	}

	/**
	 * Berechnet den Abstand zwischen einem Punkt und einem MotionEvent.
	 * @param aPoint Punkt
	 * @param aMotionEvent MotionEvent mit dem Index 0
	 * @return Distanz des Punktes und des MotionEvent
	 */
	public static float distanceRaw(PointF aPoint, MotionEvent aMotionEvent) {

		return distance(aPoint.x, aPoint.y, aMotionEvent.getRawX(), aMotionEvent.getRawY());
	}

	/**
	 * Berechnet die Distanz zwischen zwei Koordinaten.
	 * @param x1 X - Koordinate
	 * @param y1 Y - Koordinate
	 * @param x2 X - Koordinate
	 * @param y2 Y - Koordinate
	 * @return Distanz der Koordinaten
	 */
	public static float distance(float x1, float y1, float x2, float y2) {

		float aDiffX = x1 - x2;
		float aDiffY = y1 - y2;

		// The sqrt of a sum of squares is already non-negative; the abs leaves the result
		// unchanged.
		return (float)Math.abs(Math.sqrt((aDiffX * aDiffX) + (aDiffY * aDiffY)));
	}

	/**
	 * Berechnet die Distanz zwischen zwei Koordinaten - direkt absolut.
	 * @param aValue1 Wert 1
	 * @param aValue2 Wert 2
	 * @return Distanz der Koordinaten
	 */
	public static float distance(float aValue1, float aValue2) {

		return Math.abs(aValue1 - aValue2);
	}

	/**
	 * Berechnet die Distanz zwischen zwei Punkten - aber nur der X - Wert.
	 * @param aPoint Punkt
	 * @param aPoint2 Punkt
	 * @return Distanz des X - Wertes
	 */
	public static float distanceX(PointF aPoint, PointF aPoint2) {

		return distance(aPoint.x, aPoint2.x);
	}

	/**
	 * Berechnet die Distanz zwischen einem Punkt und einem MotionEvent - aber nur der X - Wert.
	 * @param aPoint Punkt
	 * @param aMotionEvent MotionEvent (Pointer des Action - Index)
	 * @return Distanz des X - Wertes
	 */
	public static float distanceX(PointF aPoint, MotionEvent aMotionEvent) {

		return distance(aPoint.x, aMotionEvent.getX(aMotionEvent.getActionIndex()));
	}

	/**
	 * Berechnet die Distanz zwischen einem Punkt und einem MotionEvent - 
	 * aber nur der X - Wert (für den Raw* - Index).
	 * @param aPoint Punkt
	 * @param aMotionEvent MotionEvent mit dem Index 0
	 * @return Distanz des X - Wertes
	 */
	public static float distanceRawX(PointF aPoint, MotionEvent aMotionEvent) {

		return distance(aPoint.x, aMotionEvent.getRawX());
	}

	/**
	 * Berechnet die Distanz zwischen einem Punkt und einem MotionEvent - aber nur der X - Wert.
	 * @param aMotionEvent MotionEvent (Pointer des Action - Index)
	 * @param x X - Koordinate
	 * @return Distanz des X - Wertes
	 */
	public static float distanceX(MotionEvent aMotionEvent, float x) {

		return distance(aMotionEvent.getX(aMotionEvent.getActionIndex()), x);
	}

	/**
	 * Berechnet die Distanz zwischen einem Punkt und einem MotionEvent - aber nur der X - Wert.
	 * @param aMotionEvent MotionEvent
	 * @param pointerIndex Index
	 * @param x X - Koordinate
	 * @return Distanz des X - Wertes
	 */
	public static float distanceX(MotionEvent aMotionEvent, int pointerIndex, float x) {

		return distance(aMotionEvent.getX(pointerIndex), x);
	}

	/**
	 * Berechnet die Distanz zwischen einem Punkt und einem MotionEvent - 
	 * aber nur der X - Wert (für den Raw* - Index).
	 * @param aMotionEvent MotionEvent mit dem Index 0
	 * @param x X - Koordinate
	 * @return Distanz des X - Wertes
	 */
	public static float distanceRawX(MotionEvent aMotionEvent, float x) {

		return distance(aMotionEvent.getRawX(), x);
	}

	/**
	 * Berechnet die Distanz zwischen einem Punkt und einem MotionEvent - aber nur der X - Wert.
	 * @param aPoint Punkt
	 * @param x X - Koordinate
	 * @return Distanz des X - Wertes
	 */
	public static float distanceX(PointF aPoint, float x) {

		return distance(aPoint.x, x);
	}

	/**
	 * Berechnet die Distanz zwischen zwei Punkten - aber nur der Y - Wert.
	 * @param aPoint Punkt
	 * @param aPoint2 Punkt
	 * @return Distanz des Y - Wertes
	 */
	public static float distanceY(PointF aPoint, PointF aPoint2) {

		return distance(aPoint.y, aPoint2.y);
	}

	/**
	 * Berechnet die Distanz zwischen einem Punkt und einem MotionEvent - aber nur der Y - Wert.
	 * @param aPoint Punkt
	 * @param aMotionEvent MotionEvent (Pointer des Action - Index)
	 * @return Distanz des Y - Wertes
	 */
	public static float distanceY(PointF aPoint, MotionEvent aMotionEvent) {

		return distance(aPoint.y, aMotionEvent.getY(aMotionEvent.getActionIndex()));
	}

	/**
	 * Berechnet die Distanz zwischen einem Punkt und einem MotionEvent - 
	 * aber nur der Y - Wert (für den Raw* - Index).
	 * @param aPoint Punkt
	 * @param aMotionEvent MotionEvent mit dem Index 0
	 * @return Distanz des Y - Wertes
	 */
	public static float distanceRawY(PointF aPoint, MotionEvent aMotionEvent) {

		return distance(aPoint.y, aMotionEvent.getRawY());
	}

	/**
	 * Berechnet die Distanz zwischen einem Punkt und einem MotionEvent - aber nur der Y - Wert.
	 * @param aMotionEvent MotionEvent (Pointer des Action - Index)
	 * @param y Y - Koordinate
	 * @return Distanz des Y - Wertes
	 */
	public static float distanceY(MotionEvent aMotionEvent, float y) {

		return distance(aMotionEvent.getY(aMotionEvent.getActionIndex()), y);
	}

	/**
	 * Berechnet die Distanz zwischen einem Punkt und einem MotionEvent - 
	 * aber nur der Y - Wert (für den Raw* - Index).
	 * @param aMotionEvent MotionEvent mit dem Index 0
	 * @param y Y - Koordinate
	 * @return Distanz des Y - Wertes
	 */
	public static float distanceRawY(MotionEvent aMotionEvent, float y) {

		return distance(aMotionEvent.getRawY(), y);
	}

	/**
	 * Berechnet die Distanz zwischen einem Punkt und einem MotionEvent - aber nur der Y - Wert.
	 * @param aPoint Punkt
	 * @param y Y - Koordinate
	 * @return Distanz des Y - Wertes
	 */
	public static float distanceY(PointF aPoint, float y) {

		return distance(aPoint.y, y);
	}

	/**
	 * Berechnet den maximalen Abstand zwischen einem Punkt und einem MotionEvent
	 * über die maximale Distanz der Koordinaten.
	 * @param aPoint Punkt
	 * @param aMotionEvent MotionEvent (Pointer des Action - Index)
	 * @return Distanz des Punktes und des MotionEvent
	 */
	public static float distanceMax(PointF aPoint, MotionEvent aMotionEvent) {

		// The Euclidean distance is never smaller than either axis distance, so in practice this
		// equals distance(aPoint, aMotionEvent).
		return Math.max(Math.max(distanceX(aPoint, aMotionEvent), distanceY(aPoint, aMotionEvent)), distance(aPoint, aMotionEvent));
	}

	/**
	 * Berechnet den maximalen Abstand zwischen einem Punkt und einem MotionEvent
	 * über die maximale Distanz der Koordinaten (für den Raw* - Index).
	 * @param aPoint Punkt
	 * @param aMotionEvent MotionEvent mit dem Index 0
	 * @return Distanz des Punktes und des MotionEvent
	 */
	public static float distanceMaxRaw(PointF aPoint, MotionEvent aMotionEvent) {

		return Math.max(Math.max(distanceRawX(aPoint, aMotionEvent), distanceRawY(aPoint, aMotionEvent)), distanceRaw(aPoint, aMotionEvent));
	}

	/**
	 * Berechnet die Distanz eines MotionEvent bei Multitouch.
	 * @param aMotionEvent MotionEvent
	 * @return Distanz des MotionEvent
	 */
	public static float distance(MotionEvent aMotionEvent) {

		// With a single pointer there is no pair to measure, so 0 is returned; only pointers 0 and
		// 1 are used when more are down.
		if (aMotionEvent.getPointerCount() > 1)
			return distance(aMotionEvent.getX(0), aMotionEvent.getY(0), aMotionEvent.getX(1), aMotionEvent.getY(1));

		return 0;
	}

	// --------------------------------------------------------------------------------
	// GraphicUtils Middle
	// --------------------------------------------------------------------------------

	/**
	 * Berechnet die Mitte zwischen zwei Koordinaten.
	 * @param x1 X - Koordinate
	 * @param y1 Y - Koordinate
	 * @param x2 X - Koordinate
	 * @param y2 Y - Koordinate
	 * @param aMiddlePointF PointF (out) für die Mitte mit x,y
	 * @return Mitte der Koordinaten
	 */
	public static PointF center(float x1, float y1, float x2, float y2, PointF aMiddlePointF) {

		// Writes into the caller's PointF and returns the same instance, so callers can reuse one
		// object across touch events.
		aMiddlePointF.x = ((x1 + x2) / 2.0f);
		aMiddlePointF.y = ((y1 + y2) / 2.0f);

		return aMiddlePointF;
	}

	/**
	 * Berechnet die Mitte zwischen zwei Koordinaten.
	 * @param x1 X - Koordinate
	 * @param y1 Y - Koordinate
	 * @param x2 X - Koordinate
	 * @param y2 Y - Koordinate
	 * @return Mitte der Koordinaten
	 */
	public static PointF center(float x1, float y1, float x2, float y2) {

		return center(x1, y1, x2, y2, new PointF());
	}

	/**
	 * Berechnet die Mitte eines MotionEvent bei Multitouch.
	 * @param aMotionEvent MotionEvent
	 * @param aMiddlePointF PointF (out) für die Mitte mit x,y
	 * @return Mitte zwischen zwei Koordinaten
	 */
	public static PointF center(MotionEvent aMotionEvent, PointF aMiddlePointF) {

		// With one pointer the "center" is that pointer's own position; with two or more, only
		// pointers 0 and 1 are averaged.
		if (aMotionEvent.getPointerCount() > 1) {

			return center(aMotionEvent.getX(0), aMotionEvent.getY(0), aMotionEvent.getX(1), aMotionEvent.getY(1), aMiddlePointF);
		} else {

			aMiddlePointF.x = aMotionEvent.getX();
			aMiddlePointF.y = aMotionEvent.getY();

			return aMiddlePointF;
		}
	}

	/**
	 * Berechnet die Mitte eines MotionEvent bei Multitouch.
	 * @param aMotionEvent MotionEvent
	 * @return Mitte zwischen zwei Koordinaten
	 */
	public static PointF center(MotionEvent aMotionEvent) {

		return center(aMotionEvent, new PointF());
	}

	// --------------------------------------------------------------------------------
	// GraphicUtils Scale
	// --------------------------------------------------------------------------------

	/**
	 * Bestimmt die Scalierung von Width and Height.
	 * @param width Width
	 * @param height Height
	 * @return (<=1 - kleiner, >=1 - größer als Original)
	 */
	public static float measureScale(float width, float height) {

		// Plain ratio with no zero check: a zero height gives Infinity or NaN.
		return width / height;
	}

	/**
	 * Bestimmt die Scalierung.
	 * @param originalWidth Ausgangsgröße
	 * @param originalHeight Ausgangsgröße
	 * @param maxWidth Ziel - maximale Größe
	 * @param maxHeight Ziel - maximale Größe
	 * @return (<=1 - kleiner, >=1 - größer als Original)
	 */
	public static float measureScale(int originalWidth, int originalHeight, int maxWidth, int maxHeight) {

		return measureScale((float) originalWidth, (float) originalHeight, (float) maxWidth, (float) maxHeight);
	}

	/**
	 * Bestimmt die Scalierung, mindestens 1.
	 * @param originalWidth Ausgangsgröße
	 * @param originalHeight Ausgangsgröße
	 * @param maxWidth Ziel - maximale Größe
	 * @param maxHeight Ziel - maximale Größe
	 * @return (>=1)
	 */
	public static float measureScaleUp(int originalWidth, int originalHeight, int maxWidth, int maxHeight) {

		return Math.max(1.0f, measureScale((float) originalWidth, (float) originalHeight, (float) maxWidth, (float) maxHeight));
	}

	/**
	 * Bestimmt die Scalierung, höchstens 1.
	 * @param originalWidth Ausgangsgröße
	 * @param originalHeight Ausgangsgröße
	 * @param maxWidth Ziel - maximale Größe
	 * @param maxHeight Ziel - maximale Größe
	 * @return (<=1)
	 */
	public static float measureScaleDown(int originalWidth, int originalHeight, int maxWidth, int maxHeight) {

		return Math.min(1.0f, measureScale((float) originalWidth, (float) originalHeight, (float) maxWidth, (float) maxHeight));
	}

	/**
	 * Bestimmt die Scalierung mit Overscan - Verhalten.
	 * @param originalWidth Ausgangsgröße
	 * @param originalHeight Ausgangsgröße
	 * @param maxWidth Ziel - maximale Größe
	 * @param maxHeight Ziel - maximale Größe
	 * @return (<=1 - kleiner, >=1 - größer als Original)
	 */
	public static float measureScaleOverscan(int originalWidth, int originalHeight, int maxWidth, int maxHeight) {

		return measureScaleOverscan((float) originalWidth, (float) originalHeight, (float) maxWidth, (float) maxHeight);
	}

	/**
	 * Bestimmt die Scalierung.
	 * @param originalWidth Ausgangsgröße
	 * @param originalHeight Ausgangsgröße
	 * @param maxWidth Ziel - maximale Größe
	 * @param maxHeight Ziel - maximale Größe
	 * @return (<=1 - kleiner, >=1 - größer als Original)
	 */
	public static float measureScale(float originalWidth, float originalHeight, float maxWidth, float maxHeight) {

		// scalex is original/max width, e.g. 200/100 = 2; scaley is the height after dividing by
		// that factor, 300/2 = 150.
		float scalex = measureScale(originalWidth, maxWidth);
		float scaley = originalHeight / scalex;

		// The result is a divisor, not a multiplier (original/target). If the width-fitted height
		// stays below maxHeight, the height ratio is used instead. Example: 200x300 into 100x200
		// gives scaley 150 < 200, so the result is 300/200 = 1.5.
		return (scaley < maxHeight) ? (originalHeight / maxHeight) : (scalex);
	}

	/**
	 * Bestimmt die Scalierung mit Overscan - Verhalten.
	 * @param originalWidth Ausgangsgröße
	 * @param originalHeight Ausgangsgröße
	 * @param maxWidth Ziel - maximale Größe
	 * @param maxHeight Ziel - maximale Größe
	 * @return (<=1 - kleiner, >=1 - größer als Original)
	 */
	public static float measureScaleOverscan(float originalWidth, float originalHeight, float maxWidth, float maxHeight) {

		float scalex = measureScale(originalWidth, maxWidth);
		float scaley = originalHeight / scalex;

		// Same as measureScale but with the comparison reversed: the height ratio is used only
		// when the width-fitted height would exceed maxHeight. Example: 200x300 into 100x100 gives
		// scaley 150 > 100, so the result is 300/100 = 3.
		return (scaley > maxHeight) ? (originalHeight / maxHeight) : (scalex);
	}

	// --------------------------------------------------------------------------------
	// GraphicUtils Other
	// --------------------------------------------------------------------------------

	/**
	 * Berechnet den Abstand zweier Koordinaten zueinander.
	 * @param x1 X - Koordinate
	 * @param y1 Y - Koordinate
	 * @param x2 X - Koordinate
	 * @param y2 Y - Koordinate
	 * @return Distanz der Koordinaten
	 */
	public static float spacing(float x1, float y1, float x2, float y2) {

		// Same Euclidean result as distance(x1, y1, x2, y2), without the abs.
		float diffX = x1 - x2;
		float diffY = y1 - y2;
		return (float)Math.sqrt(diffX * diffX + diffY * diffY);
	}

	// --------------------------------------------------------------------------------
	// GraphicUtils Bitmap
	// --------------------------------------------------------------------------------

	/**
	 * Eine Bitmap wird nach Alpha Werten entsprechend beschnitten.
	 * @param aBitmap Bitmap
	 * @param aRect Rect (out) - Ziel, true (Rect enthält die neuen Daten), false (Rect bleibt unverändert)
	 * @return true (genau wie das aRect, diff. zum aBitmap), false (aBitmap nicht verändert)
	 */
	public static boolean detectCropRectBitmapAlpha(Bitmap aBitmap, Rect aRect) {
		// Finds the smallest rectangle that contains every pixel with nonzero alpha. aRect is
		// written only when that rectangle is smaller than the bitmap and not empty.
		boolean breturn = false;

		if ((!aBitmap.isRecycled()) && (aBitmap.hasAlpha())) {
			final int awidth = aBitmap.getWidth();
			final int aheight = aBitmap.getHeight();

			int aleft = 0, aright = awidth;
			int atop = 0, abottom = aheight;

			boolean acontinue;

			int x, y;

			// Von oben nach unten
			acontinue = true;
			// A row counts as empty only if every pixel's alpha byte is 0; the inner loop stops at
			// the first pixel that is not fully transparent.
			while (acontinue && (atop < abottom)) {
				for (x = 0; (acontinue && (x < awidth)); x++) {

					acontinue = ((aBitmap.getPixel(x, atop) & 0xff000000) == 0x00000000);
				}
				if (acontinue) {
					atop++;
				}
			}

			// Von unten nach oben
			acontinue = true;
			// The bottom scan stops at atop, so an all-transparent bitmap collapses to atop ==
			// abottom, and the later check rejects it.
			while (acontinue && (atop < abottom)) {
				for (x = 0; (acontinue && (x < awidth)); x++) {

					acontinue = ((aBitmap.getPixel(x, abottom - 1) & 0xff000000) == 0x00000000);
				}
				if (acontinue) {
					abottom--;
				}
			}

			// Von links nach rechts
			acontinue = true;
			while (acontinue && (aleft < aright)) {
				// Column scans cover only the rows left after the vertical trim, which skips
				// pixels already known to be transparent.
				for (y = atop; (acontinue && (y < abottom)); y++) {

					acontinue = ((aBitmap.getPixel(aleft, y) & 0xff000000) == 0x00000000);
				}
				if (acontinue) {
					aleft++;
				}
			}

			// Von rechts nach links
			acontinue = true;
			while (acontinue && (aleft < aright)) {
				for (y = atop; (acontinue && (y < abottom)); y++) {

					acontinue = ((aBitmap.getPixel(aright - 1, y) & 0xff000000) == 0x00000000);
				}
				if (acontinue) {
					aright--;
				}
			}

			// Returns false when nothing was trimmed, or when the image is entirely transparent;
			// in both cases aRect is untouched.
			if (!((aleft == 0) && (atop == 0) && (aright == aBitmap.getWidth()) && (abottom == aBitmap.getHeight()))) {

				if ((aleft != aright) && (atop != abottom)) {

					aRect.set(aleft, atop, aright, abottom);
					breturn = true;
				}
			}
		}

		return breturn;
	}

	/**
	 * Eine Bitmap wird nach Alpha Werten entsprechend beschnitten.
	 * @param aBitmap Bitmap
	 * @return null (nicht verarbeitbar), Ergebnis, aBitmap (nicht verändert)
	 */
	public static Bitmap cropBitmapByAlpha(Bitmap aBitmap) {
		// Same trim as detectCropRectBitmapAlpha. Returns null for a null or recycled bitmap and
		// for a fully transparent one. Returns the same instance when there is no alpha channel or
		// nothing to trim.
		Bitmap aresult = null;

		if ((aBitmap != null) && (!aBitmap.isRecycled())) {
			if (aBitmap.hasAlpha()) {
				final int awidth = aBitmap.getWidth();
				final int aheight = aBitmap.getHeight();

				int aleft = 0, aright = awidth;
				int atop = 0, abottom = aheight;

				boolean acontinue;

				int x, y;

				// Von oben nach unten
				acontinue = true;
				while (acontinue && (atop < abottom)) {
					for (x = 0; (acontinue && (x < awidth)); x++) {

						acontinue = ((aBitmap.getPixel(x, atop) & 0xff000000) == 0x00000000);
					}
					if (acontinue) {
						atop++;
					}
				}

				// Von unten nach oben
				acontinue = true;
				while (acontinue && (atop < abottom)) {
					for (x = 0; (acontinue && (x < awidth)); x++) {

						acontinue = ((aBitmap.getPixel(x, abottom - 1) & 0xff000000) == 0x00000000);
					}
					if (acontinue) {
						abottom--;
					}
				}

				// Von links nach rechts
				acontinue = true;
				while (acontinue && (aleft < aright)) {
					for (y = atop; (acontinue && (y < abottom)); y++) {

						acontinue = ((aBitmap.getPixel(aleft, y) & 0xff000000) == 0x00000000);
					}
					if (acontinue) {
						aleft++;
					}
				}

				// Von rechts nach links
				acontinue = true;
				while (acontinue && (aleft < aright)) {
					for (y = atop; (acontinue && (y < abottom)); y++) {

						acontinue = ((aBitmap.getPixel(aright - 1, y) & 0xff000000) == 0x00000000);
					}
					if (acontinue) {
						aright--;
					}
				}

				// A fully transparent bitmap passes this check but fails the next one, leaving
				// aresult null rather than aBitmap.
				if (!((aleft == 0) && (atop == 0) && (aright == aBitmap.getWidth()) && (abottom == aBitmap.getHeight()))) {

					if ((aleft != aright) && (atop != abottom)) {

						// neue Bitmap mit dem beschnittenen Bereich

						aresult = Bitmap.createBitmap(aBitmap, aleft, atop, (aright - aleft), (abottom - atop));
					}
				} else {
					aresult = aBitmap;
				}
			} else {
				aresult = aBitmap;
			}
		}

		return aresult;
	}

	// --------------------------------------------------------------------------------
	// GraphicUtils Decoder
	// --------------------------------------------------------------------------------

	/**
	 * Berechnet die sample size um ein optimiertes Bitmap (Größe und Speicher) aus einer Resource zu erhalten.
	 * @param reqWidth die maximale Breite
	 * @param reqHeight die maximale Höhe
	 * @param width die Breite des Originals
	 * @param height die Höhe des Originals
	 * @return sample size als Zweierpotenz (mindestens 1)
	 *               <code>
	 *
	 *               BitmapFactory.Options options = new BitmapFactory.Options();
	 *               options.inJustDecodeBounds = true;
	 *               BitmapFactory.decodeFile(fileName, options);
	 *
	 *               int sampleSize = GraphicUtils.calculateBitmapSampleSize(150, 150, options.outWidth, options.outHeight);
	 *
	 *               options.inSampleSize = sampleSize;
	 *
	 *               options.inJustDecodeBounds = false;
	 *               Bitmap aImage = BitmapFactory.decodeFile(fileName, options);
	 *
	 *               </code>
	 */
	public static int calculateBitmapSampleSize(int reqWidth, int reqHeight, int width, int height) {

		// Returns 1 when any size is zero or negative, so callers never get a sample size that is
		// 0 or less.
		int inSampleSize = 1;

		// initiale Werte verhindern unnötige Arbeit!
		if ((reqWidth > 0) && (reqHeight > 0) && (width > 0) && (height > 0)) {

			// Integer division rounds down: 1000/300 gives 3, which then becomes 2 in the
			// power-of-two step below.
			final int heightRatio = height / reqHeight;
			final int widthRatio = width / reqWidth;

			// Choose the largest ratio, rounded down to a power of two.
			final int aratio = Math.max(heightRatio, widthRatio);

			if (aratio > 1) {

				// Starts at the sign bit. The arithmetic right shift keeps the sign, so the mask
				// fills from the top, e.g. 0xC0000000 after one shift. The loop ends because
				// aratio > 1 always has some set bit.
				int aonebit = Integer.MIN_VALUE;

				// arithmetic shift until the mask reaches the highest set bit of the ratio
				while ((aonebit & aratio) == 0) {

					aonebit >>= 1;
				}

				// The filled mask ANDed with the ratio keeps the highest set bit and every bit at
				// or above it. For a positive ratio that is only its highest bit, e.g. 6 becomes 4
				// and 9 becomes 8.
				inSampleSize = aonebit & aratio;
			}
		}

		return inSampleSize;
	}

	// --------------------------------------------------------------------------------
	// GraphicUtils Debug
	// --------------------------------------------------------------------------------

	public static void drawDebugLine(Canvas aCanvas, float x, float y, int aColor, int alineWidth, boolean ahorizontal, int awidth, int aheight) {
		// Negative coordinates mean "do not draw". The clip and save/restore keep the line inside
		// awidth x aheight without changing the caller's canvas state.
		if ((!(x < 0)) && (!(y < 0))) {

			Paint paint = new Paint();
			paint.setColor(aColor);

			aCanvas.save();
			aCanvas.clipRect(0, 0, awidth, aheight);
			if (ahorizontal) {
				aCanvas.drawLine(x, y, awidth, y, paint);
			} else {
				aCanvas.drawLine(x, y, x, aheight, paint);
			}

			aCanvas.restore();
		}
	}

	/**
	 * Tool für die Größenumwandlung nach den offsets für BigPictureIcon
	 *
	 * @param aContext Android Application Context
	 * @param aIconDrawable das zu ladende Icon
	 *
	 * @return Bitmap des Icons aIconDrawable
	 */
	public static Bitmap createBitmapFromDrawableForBigPictureIcon(Context aContext, Drawable aIconDrawable) {
		// Draws the icon at 96 px on a 120 px circle of the notification background color. The
		// base offset is 12, which centers it; the resource integers add to that. If a resource is
		// missing, the offsets gathered before the failure are kept.
		if (aIconDrawable == null)
			return null;

		final int width = 120, height = 120;
		final int iconSize = 96, offsetX, offsetY;

		int hoffset = 12;
		int voffset = 12;
		try {
			final int ahorizontal = aContext.getResources().getInteger(R.integer.big_picture_icon_horizontal_offset);
			voffset += aContext.getResources().getInteger(R.integer.big_picture_icon_vertical_offset);
			hoffset += ahorizontal;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		offsetX = hoffset;
		offsetY = voffset;

		Bitmap bitmap = null;
		try {
			// Any drawing failure is logged, and a partially drawn or null bitmap is returned
			// instead of throwing.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			Paint paint = new Paint();
			paint.setColor(ContextCompat.getColor(aContext, R.color.notificationBackgroundColor));
			paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			canvas.drawCircle((float)width / 2f, (float)height / 2f, (float)width / 2f, paint);
			aIconDrawable.setBounds(offsetX, offsetY, offsetX + iconSize, offsetY + iconSize);
			aIconDrawable.draw(canvas);
		} catch (Exception e) {
			final String amsg = e.getMessage();
			Log.e(GraphicUtils.class, "Error creating bitmap from drawable, " +  amsg);
		}

		return bitmap;
	}

	/**
	 * Tool für die Größenumwandlung
	 *
	 * @param aIconDrawable das zu ladende Icon
	 *
	 * @return Bitmap des Icons aIconDrawable
	 */
	public static Bitmap createBitmapFromDrawable(Drawable aIconDrawable) {
		if (aIconDrawable == null)
			return null;

		Bitmap bitmap = null;
		try {

			// Drawables with no intrinsic size, such as plain colors, report -1; createBitmap
			// rejects sizes of 0 or less, so a 1x1 bitmap is used.
			if ((aIconDrawable.getIntrinsicWidth() <= 0 || aIconDrawable.getIntrinsicHeight() <= 0)) {
				bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
			} else {
				bitmap = Bitmap.createBitmap(aIconDrawable.getIntrinsicWidth(), aIconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			}
			Canvas canvas = new Canvas(bitmap);

			// The white fill means transparent areas of the drawable end up white rather than
			// transparent.
			canvas.drawColor(Color.WHITE);
			aIconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			aIconDrawable.draw(canvas);

		} catch (Exception e) {
			final String amsg = e.getMessage();
			Log.e(GraphicUtils.class, "Error creating bitmap from drawable, " +  amsg);
		}

		return bitmap;
	}
}
