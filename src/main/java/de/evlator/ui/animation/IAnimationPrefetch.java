package de.evlator.ui.animation;

/**
 * Told when an animation is scheduled on a view below it.
 */
public interface IAnimationPrefetch {
	  public void onAnimationScheduled();
	  
	  /**
	   * Is called, when animation has finished
	   * works only for 'animate' calls from this package
	   */
	  public void onAnimationDone();
}
