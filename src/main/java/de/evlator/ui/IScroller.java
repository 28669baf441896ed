/*
 * Lets callers drive either scroller class through one type: start motion with a fling or
 * startScroll, then call computeScrollOffset repeatedly and read each step through getCurrDeltaX
 * and getCurrDeltaY. isOverScroller tells which of the two classes is behind the reference.
 */
package de.evlator.ui;

/**
 * The scroller calls shared by {@link Scroller} and {@link OverScroller}; both also report how far
 * the position moved since the previous computeScrollOffset call.
 */
public interface IScroller {

    void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY);

    void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY);

    void startScroll(int startX, int startY, int dx, int dy);

    void startScroll(int startX, int startY, int dx, int dy, int duration);

    boolean computeScrollOffset();

    int getCurrDeltaX();

    int getCurrDeltaY();

    boolean isOverScrolled();

    boolean isOverScroller();

    void forceFinished(boolean finished);

    boolean isFinished();

    int getFinalY();
}
