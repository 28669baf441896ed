/*
 * Static helpers for Android view trees: depth-first searches by tag, class, id or ancestor,
 * slicing a group's children, height measurement and scrolling back to the origin, plus a reader
 * for this library's custom XML attributes. parseAttributes takes a view with its AttributeSet and
 * style ids. It applies sizing, screen-size and visibility settings through the IViewMaxSize,
 * IViewScreenSize, IViewOrientationVisibility and IViewVisibilityChangeSupport interfaces when the
 * view implements them, and wires adapters and listeners by name. The listener delegates hold only
 * a method name and resolve it by reflection on the view's Context when an event fires, caching
 * the Method per Context instance.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public class ViewUtil {

	private ViewUtil() {
		super();
	}

	/**
	 * return a list of all views having a tag for the given key
	 * 
	 * @param view
	 * @param key
	 * @return
	 */
	static public Collection<View> findViewsWithTagKey(final View view, final int key) {
		// The recursive helper fills this list in pre-order, the start view first.
		final LinkedList<View> views = new LinkedList<View>();

		findViewsWithTagKey(view, key, views);

		return views;
	}

	/**
	 * Adds the view itself when it carries any non-null tag under key, then always descends into a
	 * ViewGroup's children, so tagged views nested inside a tagged group are collected too.
	 */
	static private void findViewsWithTagKey(final View view, final int key, final Collection<View> result) {
		if (view.getTag(key) != null) {
			result.add(view);
		}
		if (view instanceof ViewGroup) {
			final ViewGroup viewGroup = (ViewGroup) view;
			final int count = viewGroup.getChildCount();

			for (int i = 0; i < count; ++i) {
				final View child = viewGroup.getChildAt(i);

				findViewsWithTagKey(child, key, result);
			}
		}
	}

	/**
	 * return the view whose tag for the given key is the given value
	 * 
	 * @param view
	 * @param key
	 * @param value
	 * @return NULL or the view with the given tag value
	 */
	static public View findViewByTag(final View view, final int key, final Object value) {
		View result = null;

		// A null start view or a null value yields null at once, so a search for a null tag never
		// matches anything.
		if ((view != null) && (value != null)) {
			// Compares by identity, not equals(), so value must be the very object stored with
			// setTag; an equal but distinct String or boxed number does not match. A matching
			// group is returned without searching its children.
			if (view.getTag(key) == value) {
				result = view;
			} else if (view instanceof ViewGroup) {
				final ViewGroup viewGroup = (ViewGroup) view;
				final int count = viewGroup.getChildCount();

				for (int i = 0; i < count; ++i) {
					final View child = viewGroup.getChildAt(i);

					// Children are searched depth first in index order, so the first match in
					// pre-order wins, e.g. a match deep inside child 0's subtree beats a direct
					// match at child 1.
					result = findViewByTag(child, key, value);

					if (result != null) {
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * return a view of the given class recursively in all hierarchy levels
	 * 
	 * @param views
	 * @param identifier
	 * @return
	 */
	@SuppressWarnings("unchecked")
	static public <T> T findViewByClass(final View[] views, final Class<T> identifier) {
		T result = null;

		// A null array gives null.
		if (views != null) {
			for (final View view : views) {
				// Each array element is tested itself before its descendants, and the whole
				// subtree of one element is searched before the next element; the first hit ends
				// both loops.
				if (identifier.isInstance(view)) {
					result = (T) view;

					break;
				}

				if (view instanceof ViewGroup) {
					final ViewGroup viewGroup = (ViewGroup) view;
					final int count = viewGroup.getChildCount();

					for (int i = 0; i < count; ++i) {
						// Delegates to the single-view overload for each child, which does its own
						// pre-order descent.
						result = findViewByClass(viewGroup.getChildAt(i), identifier);

						if (result != null) {
							break;
						}
					}

					// Needed because the inner break leaves only the child loop; without it the
					// search would go on to the next array element and could overwrite result.
					if (result != null) {
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * return the first view of the given class recursively in all hierarchy levels
	 * 
	 * @param view
	 * @param identifier
	 * @return
	 */
	@SuppressWarnings("unchecked")
	static public <T> T findViewByClass(final View view, final Class<T> identifier) {
		T result = null;

		// isInstance is false for null, so a null view gives null, and subclasses of identifier
		// also match. A matching ViewGroup is returned without looking inside it.
		if (identifier.isInstance(view)) {
			result = (T) view;
		} else if (view instanceof ViewGroup) {
			final ViewGroup viewGroup = (ViewGroup) view;
			final int count = viewGroup.getChildCount();

			for (int i = 0; i < count; ++i) {
				result = findViewByClass(viewGroup.getChildAt(i), identifier);

				if (result != null) {
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Returns every outermost view of the given class under and including view, in pre-order; an
	 * empty list when none match.
	 */
	static public <T> Collection<T> findViewsByClass(final View view, final Class<T> identifier) {
		final LinkedList<T> views = new LinkedList<T>();

		findViewsByClass(view, identifier, views);

		return views;
	}

	@SuppressWarnings("unchecked")
	static private <T> void findViewsByClass(final View view, final Class<T> identifier, final Collection<T> result) {
		// Unlike findViewsWithTagKey, a match stops the descent: a view of the class nested inside
		// another matching view is not collected, e.g. a LinearLayout inside a LinearLayout when
		// searching for LinearLayout.
		if (identifier.isInstance(view)) {
			result.add((T) view);
		} else if (view instanceof ViewGroup) {
			final ViewGroup viewGroup = (ViewGroup) view;
			final int count = viewGroup.getChildCount();

			for (int i = 0; i < count; ++i) {
				findViewsByClass(viewGroup.getChildAt(i), identifier, result);
			}
		}
	}

	@SuppressWarnings("unchecked")
	static public <T extends View> T findParentViewByClass(final View child, final Class<T> parentClass) {
		// The walk starts at child itself, so a child that already is of parentClass is returned
		// unchanged.
		View parent = child;

		while (parent != null) {
			if (parentClass.isInstance(parent)) {
				break;
			}

			// The parent chain can contain ViewParent objects that are not Views, such as the root
			// of the window; this inner loop skips them until it reaches a View or runs out, in
			// which case parent becomes null, the outer loop ends and null is returned.
			ViewParent grandParent = parent.getParent();

			while (grandParent != null) {
				if (grandParent instanceof View) {
					break;
				}

				grandParent = grandParent.getParent();
			}

			parent = (View) grandParent;
		}

		return (T) parent;
	}

	static public View findParentViewById(final View child, final int parentId) {
		// Starts with child itself, so child is returned when its own id equals parentId.
		View parent = child;

		while (parent != null) {
			if (parent.getId() == parentId) {
				break;
			}

			// Stops at the first parent that is not a View instead of skipping over it as
			// findParentViewByClass does, so ids are matched only along the unbroken View
			// ancestry; reaching it ends the loop with null.
			if (parent.getParent() instanceof View) {
				parent = (View) parent.getParent();
			} else {
				parent = null;
			}
		}

		return parent;
	}

	static public View findSiblingViewById(final View child, final int siblingId) {
		View result = null;
		final ViewParent viewParent = child.getParent();

		// A child with no parent, or with a parent that is not a ViewGroup, yields null.
		if (viewParent instanceof ViewGroup) {
			final ViewGroup viewGroup = (ViewGroup) viewParent;
			final int count = viewGroup.getChildCount();

			for (int i = 0; i < count; ++i) {
				final View view = viewGroup.getChildAt(i);

				// child is among the scanned children, so it is returned itself when its own id
				// equals siblingId; the first child in index order with the id wins.
				if (view.getId() == siblingId) {
					result = view;

					break;
				}
			}
		}

		return result;
	}

	/**
	 * return a view having the given id in a set of views
	 * 
	 * @param views
	 * @param id
	 * @return
	 */
	static public View findViewById(final View[] views, final int id) {
		View result = null;

		if (views != null) {
			for (final View view : views) {
				// View.findViewById searches each element and its descendants, so the first
				// element whose subtree holds the id wins.
				result = view.findViewById(id);

				if (result != null) {
					break;
				}
			}
		}

		return result;
	}

	/**
	 * return a set of all views with no offset
	 * 
	 * @param viewGroup
	 * @return
	 */
	static public View[] getViews(final ViewGroup viewGroup) {
		return getViews(viewGroup, 0);
	}

	/**
	 * return a set of all views with an offset
	 * 
	 * @param viewGroup
	 * @param offset
	 * @return
	 */
	static public View[] getViews(final ViewGroup viewGroup, final int offset) {
		View[] result = null;

		// Returns null, not an empty array, when the group is null or has no child at or after
		// offset; e.g. 5 children with offset 2 give an array of the 3 children at indices 2, 3
		// and 4, while offset 5 gives null.
		if ((viewGroup != null) && (viewGroup.getChildCount() > offset)) {
			final int count = viewGroup.getChildCount() - offset;

			result = new View[count];

			for (int i = 0; i < count; ++i) {
				result[i] = viewGroup.getChildAt(i + offset);
			}
		}

		return result;
	}

	/**
	 * Uses no default style resource, so values come from attrs, the theme attribute defStyle and
	 * the theme.
	 */
	public static void parseAttributes(final View self, final AttributeSet attrs, final int defStyle) {
		parseAttributes(self, attrs, defStyle, 0);
	}

	public static void parseAttributes(final View self, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
		// ** klack view interface default values
		final Context context = self.getContext();
		// R.styleable.ViewUtil lists the attributes this method understands; the TypedArray is
		// recycled after the loop.
		final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ViewUtil, defStyle, defStyleRes);
		// getIndexCount and getIndex visit only attributes that actually have a value, so absent
		// attributes leave the view untouched.
		final int mx = ta.getIndexCount();

		for (int i = 0; i < mx; i++) {
			final int k = ta.getIndex(i);
			// ** klackView
			if (k == R.styleable.ViewUtil_klackView) {
				// ** get klack view

				final KlackViewEnum klackView = KlackViewEnum.values()[ta.getInt(k, -1)];
				// ** [inject OOTB klack view tag]
				self.setTag(R.id.klackViewTag, klackView);

				// The integer read just above is used as an index into KlackViewEnum.values(), so
				// the attribute's XML values have to follow the enum's declaration order. A
				// content description already set is kept; only an empty one is filled, from the
				// enum's text resource when textResId is non-zero, otherwise from the constant's
				// toString().
				if ((self.getContentDescription() == null) || (self.getContentDescription().length() == 0)) {
					if (klackView.textResId != 0) {
						self.setContentDescription(context.getText(klackView.textResId));
					} else {
						self.setContentDescription(klackView.toString());
					}
				}
				if (self instanceof TextView) {
					final TextView textView = (TextView) self;

					// TextView.length() counts the current text, so text given in the layout takes
					// precedence over the klack view label.
					if (textView.length() == 0) {
						if (klackView.textResId != 0) {
							textView.setText(klackView.textResId);
						} else {
							textView.setText(klackView.toString());
						}
					}
				}
			}
			// ** max width
			else if (k == R.styleable.ViewUtil_android_maxWidth) {
				// getDimensionPixelSize converts the dimension to whole pixels, e.g. 200dp at
				// density 2.0 gives 400; the value is applied only when the view implements
				// IViewMaxSize and is ignored otherwise.
				final int val = ta.getDimensionPixelSize(k, -1);
				// ** max width
				if (self instanceof IViewMaxSize) {
					((IViewMaxSize) self).setMaxWidth(val);
				}
			}
			// ** max height
			else if (k == R.styleable.ViewUtil_android_maxHeight) {
				// Same pixel conversion as for the maximum width.
				final int val = ta.getDimensionPixelSize(k, -1);
				// ** max height
				if (self instanceof IViewMaxSize) {
					((IViewMaxSize) self).setMaxHeight(val);
				}
			}
			// max width stretch
			else if (k == R.styleable.ViewUtil_maxWidthStretch) {
				// Stretch flags are plain booleans; as with the size attributes, views without
				// IViewMaxSize ignore them.
				final boolean val = ta.getBoolean(k, false);
				// ** max width stretch
				if (self instanceof IViewMaxSize) {
					((IViewMaxSize) self).setMaxWidthStretch(val);
				}
			}
			// ** max height stretch
			else if (k == R.styleable.ViewUtil_maxHeightStretch) {
				final boolean val = ta.getBoolean(k, false);
				// ** max height stretch
				if (self instanceof IViewMaxSize) {
					((IViewMaxSize) self).setMaxHeightStretch(val);
				}
			}
			// ** scale for largest display
			else if (k == R.styleable.ViewUtil_largestScreenWidth) {
				// The screen size attributes are read as raw integers with getInt, not as
				// dimensions, so no density conversion happens before they reach IViewScreenSize.
				final int val = ta.getInt(k, -1);
				// ** scale for largest display
				if (self instanceof IViewScreenSize) {
					((IViewScreenSize) self).setLargestMaxWidth(val);
				}
			} else if (k == R.styleable.ViewUtil_largestScreenHeight) {
				final int val = ta.getInt(k, -1);
				// ** scale for largest display
				if (self instanceof IViewScreenSize) {
					((IViewScreenSize) self).setLargestMaxHeight(val);
				}
			}
			// ** scale for smallest display
			else if (k == R.styleable.ViewUtil_smallestScreenWidth) {
				final int val = ta.getInt(k, -1);
				// ** scale for smallest display
				if (self instanceof IViewScreenSize) {
					((IViewScreenSize) self).setSmallestMaxWidth(val);
				}
			} else if (k == R.styleable.ViewUtil_smallestScreenHeight) {
				final int val = ta.getInt(k, -1);
				// ** scale for smallest display
				if (self instanceof IViewScreenSize) {
					((IViewScreenSize) self).setSmallestMaxHeight(val);
				}
			}
			// ** orientation visibility
			else if (k == R.styleable.ViewUtil_orientationVisibility) {
				// The integer is handed unchanged to views implementing
				// IViewOrientationVisibility.
				final int val = ta.getInteger(k, 0);
				// ** orientation visibility
				if (self instanceof IViewOrientationVisibility) {
					((IViewOrientationVisibility) self).setOrientationVisibility(val);
				}
			}
			// ** OnVisibilityChanged
			else if (k == R.styleable.ViewUtil_onVisibilityChanged) {
				// The attribute holds a method name; the delegate looks it up later on the view's
				// Context, so nothing is checked here and a wrong name shows up only as a logged
				// error when visibility changes.
				final String val = ta.getString(k);
				// ** OnVisibilityChanged
				if (self instanceof IViewVisibilityChangeSupport) {
					((IViewVisibilityChangeSupport) self).setOnVisibilityChangedListener(new OnVisibilityChangedDelegate(val));
				}
				// OnItemClick
			} else if (k == R.styleable.ViewUtil_onItemClick) {
				// Plain delegates call a Context method taking (AdapterView, View, int, long); the
				// dereferenced variants pass only the adapter item at the position. Both click
				// attributes set the same single OnItemClickListener, so the one met later in the
				// loop replaces the other.
				final String val = ta.getString(k);
				// ** OnItemClick
				if (self instanceof AdapterView<?>) {
					((AdapterView<?>) self).setOnItemClickListener(new OnItemClickDelegate(val));
				}
			} else if (k == R.styleable.ViewUtil_onItemClickDereferenced) {
				final String val = ta.getString(k);
				// ** OnItemClick
				if (self instanceof AdapterView<?>) {
					((AdapterView<?>) self).setOnItemClickListener(new OnItemClickDereferencedDelegate(val));
				}
			} else if (k == R.styleable.ViewUtil_onItemSelected) {
				// Both selection attributes likewise share the one OnItemSelectedListener, so only
				// the later one takes effect.
				final String val = ta.getString(k);
				// ** OnItemSelected
				if (self instanceof AdapterView<?>) {
					((AdapterView<?>) self).setOnItemSelectedListener(new OnItemSelectedDelegate(val));
				}
			} else if (k == R.styleable.ViewUtil_onItemSelectedDereferenced) {
				final String val = ta.getString(k);
				// ** OnItemSelected
				if (self instanceof AdapterView<?>) {
					((AdapterView<?>) self).setOnItemSelectedListener(new OnItemSelectedDereferencedDelegate(val));
				}
			} else if (k == R.styleable.ViewUtil_adapter) {
				// Adapter strings have three forms: one containing '@' names a class and a factory
				// method, one starting with Session: names a method on the session, and anything
				// else leaves adapter null so nothing is set.
				if (self instanceof AdapterView<?>) {
					final String val = ta.getString(k);
					// create adapter from string
					Object adapter = null;

					if (val.indexOf('@') != -1) {
						// [classname]@[constructor method]
						final String[] segments = Helper.split(val, '@');

						// Only a split into exactly two segments is handled; any other count
						// leaves adapter null.
						if (segments.length == 2) {
							Object ctor = null;

							// A non-empty second segment names a method on AbstractSession with
							// its first eight characters dropped, the same length as the Session:
							// prefix handled below. The lookup goes through AbstractSession.class,
							// so only public methods visible on that class are found, and a method
							// taking a Context is tried before a no-argument one.
							if (segments[1].length() > 0) {
								// ** try load object for parameter
								ctor = AbstractSession.getInstance();

								try {
									// The value returned by that method, not the session, becomes
									// the constructor argument.
									ctor = AbstractSession.class.getMethod(segments[1].substring(8), Context.class).invoke(ctor, context);
								} catch (final Throwable e) {
									try {
										ctor = AbstractSession.class.getMethod(segments[1].substring(8)).invoke(ctor);
									} catch (final Throwable e1) {
										// When neither overload can be found or invoked, ctor is
										// reset to null so the code falls through to the
										// session-constructor branch.
										Log.e("ViewUtil", ".parseAttributes(..., ...) - failed to load adapter", e1);

										ctor = null;
									}
								}
							}

							if (ctor != null) {
								try {
									// Class.forName with initialize true runs the adapter class's
									// static initializers, using this class's loader.
									final Class<?> adapterClass = Class.forName(segments[0], true, ViewUtil.class.getClassLoader());
									// ** find matching object
									Class<?> constructorClass = ctor.getClass();

									// Tries a public constructor taking exactly ctor's class, then
									// each superclass in turn, stopping before Object; e.g. for an
									// ArrayList argument it tries ArrayList, then AbstractList,
									// then AbstractCollection. Interfaces are not tried, and when
									// nothing matches adapter stays null.
									while ((constructorClass != Object.class) && (adapter == null)) {
										try {
											adapter = adapterClass.getConstructor(constructorClass).newInstance(ctor);
										} catch (final Throwable e) {
											constructorClass = constructorClass.getSuperclass();
										}
									}
								} catch (final Throwable e) {
									// ** log error
									Log.e(ViewUtil.class, e);
								}
							} else {
								// Reached when the second segment is empty or its method could not
								// be resolved: the adapter class must then offer a public
								// constructor taking AbstractSession, which receives the current
								// session instance.
								try {
									final Class<?> adapterClass = Class.forName(segments[0], true, ViewUtil.class.getClassLoader());

									adapter = adapterClass.getConstructor(AbstractSession.class).newInstance(AbstractSession.getInstance());
								} catch (final Throwable e) {
									// ** log error
									Log.e(ViewUtil.class, e);
								}
							}
						}
					} else if (val.startsWith("Session:")) {
						// ** try load object for parameter
						final AbstractSession session = AbstractSession.getInstance();

						// Here the method is looked up on the session's runtime class, so methods
						// declared only on a subclass of AbstractSession are found; substring(8)
						// removes the Session: prefix, e.g. Session:getItems becomes getItems,
						// tried first with a Context argument and then without.
						try {
							adapter = session.getClass().getMethod(val.substring(8), Context.class).invoke(session, context);
						} catch (final Throwable e) {
							try {
								adapter = session.getClass().getMethod(val.substring(8)).invoke(session);
							} catch (final Throwable e1) {
								Log.e("ViewUtil", ".parseAttributes(..., ...) - failed to load adapter", e1);

								adapter = null;
							}
						}
					}

					if (adapter != null) {
						// ** add adapter to view
						if (adapter instanceof ExpandableListAdapter) {
							try {
								self.getClass().getMethod("setAdapter", ExpandableListAdapter.class).invoke(self, adapter);
							} catch (final Throwable e) {
								// ** log error
								Log.e(ViewUtil.class, e);
							}
						} else {
							((AdapterView) self).setAdapter((Adapter) adapter);
						}
					}
				}
			}
		}

		// Returns the TypedArray to the framework for reuse; it must not be read after this.
		ta.recycle();
	}

	/**
	 * @param view
	 * @return
	 */
	static public int getHeight(final View view) {
		int result = 0;

		if (view != null) {
			result = view.getHeight();

			// getHeight() is 0 before the first layout pass, so the last measured height is used
			// instead; e.g. a view measured at 120 but not yet laid out reports 120.
			if (result <= 0) {
				result = view.getMeasuredHeight();
			}
		}

		return result;
	}

	/**
	 * @param view
	 * @param width
	 * @param height
	 * @return
	 */
	static public int getHeight(final View view, final int width, final int height) {
		int result = 0;

		if (view != null) {
			result = view.getHeight();

			// Only a view that has not been laid out is measured, against width and height as
			// available sizes; a laid out view returns its real height and both arguments are
			// ignored.
			if (result <= 0) {
				measure(view, width, height);

				result = view.getMeasuredHeight();
			}
		}

		return result;
	}

	/**
	 * @param view
	 * @param width
	 * @param height
	 */
	static public void measure(final View view, final int width, final int height) {
		// Each axis combines the available size with the layout parameter; a view without layout
		// params, e.g. one not yet added to a parent, is measured as wrap content on both axes.
		final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

		if (layoutParams != null) {
			view.measure(prepareMeasureSpec(width, layoutParams.width), prepareMeasureSpec(height, layoutParams.height));
		} else {
			view.measure(prepareMeasureSpec(width, ViewGroup.LayoutParams.WRAP_CONTENT), prepareMeasureSpec(height, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	static public int prepareMeasureSpec(final int size, final int confSize) {
		int result = 0;

		// WRAP_CONTENT lets the view take up to size (AT_MOST), FILL_PARENT forces exactly size,
		// and a fixed dimension forces exactly that dimension whatever size is; e.g. size 480
		// gives AT_MOST 480 with WRAP_CONTENT and EXACTLY 100 with a configured 100.
		if (confSize == ViewGroup.LayoutParams.WRAP_CONTENT) {
			result = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
		} else if (confSize == ViewGroup.LayoutParams.FILL_PARENT) {
			result = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
		} else if (confSize >= 0) {
			result = View.MeasureSpec.makeMeasureSpec(confSize, View.MeasureSpec.EXACTLY);
		} else {
			// Any other negative value falls back to mode 0, which is MeasureSpec.UNSPECIFIED,
			// with size 0.
			result = View.MeasureSpec.makeMeasureSpec(0, 0);
		}

		return result;
	}

	static public boolean scrollToBegin(final View view) {
		// Checked in this order: a WebView, a ScrollView or any scroll container is scrolled to
		// the origin and the search stops there without visiting its children.
		if (view instanceof WebView) {
			view.scrollTo(0, 0);

			return true;
		}
		if (view instanceof ScrollView) {
			view.scrollTo(0, 0);

			return true;
		}
		if (view.isScrollContainer()) {
			view.scrollTo(0, 0);

			return true;
		}
		if (view instanceof ViewGroup) {
			final ViewGroup viewGroup = (ViewGroup) view;
			final int count = viewGroup.getChildCount();
			int i = 0;
			boolean result = false;

			// Children are tried in index order and the loop stops at the first that scrolled, so
			// at most one subtree is reset; true means some view was scrolled, false that none
			// qualified.
			while (!result && (i < count)) {
				result = scrollToBegin(viewGroup.getChildAt(i++));
			}

			return result;
		}

		return false;
	}

	/**
	 * Forwards visibility changes to a public method with the stored name taking (View, int) on
	 * the view's Context.
	 */
	static private class OnVisibilityChangedDelegate implements IViewVisibilityChangeSupport.OnVisibilityChangedListener {
		/**
		 * method is cached together with context; the lookup is redone only when a view with a
		 * different Context instance reports, so the cache follows one Context at a time.
		 */
		private Method method;

		private Context context;

		private final String methodName;

		/**
		 * @param methodName
		 */
		private OnVisibilityChangedDelegate(final String methodName) {
			this.methodName = methodName;
		}

		/**
		 * @param view
		 * @param visibility
		 */
		@Override
		public void onVisibilityChanged(final View view, final int visibility) {
			// ** validate activity
			if (view.getContext() != context) {
				// context is updated before the lookup, so a failed lookup is not retried for the
				// same Context; later events skip the call until the Context changes.
				context = view.getContext();
				method = null;

				// ** find method for "onVisibilityChanged(View, int)"
				try {
					method = context.getClass().getMethod(methodName, View.class, int.class);
				} catch (final SecurityException e) {
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", e);
				} catch (final NoSuchMethodException e) {
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", e);
				}
			}
			// ** check method
			if (method != null) {
				try {
					// Exceptions thrown by the handler arrive wrapped in InvocationTargetException
					// and are logged, not rethrown.
					method.invoke(view.getContext(), view, visibility);
				} catch (final IllegalArgumentException e) {
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", e);
				} catch (final IllegalAccessException e) {
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", e);
				} catch (final InvocationTargetException e) {
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", e);
				}
			}
		}
	}

	/**
	 * Passes only the selected adapter item to a one-argument public method on the Context,
	 * resolved by the item's exact runtime class.
	 */
	static private class OnItemSelectedDereferencedDelegate implements AdapterView.OnItemSelectedListener {
		private Method method;

		private Context context;

		private final String methodName;

		/**
		 * @param methodName
		 */
		private OnItemSelectedDereferencedDelegate(final String methodName) {
			this.methodName = methodName;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View,
		 * int, long)
		 */
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			Object parameter = null;

			// ** validate activity
			if (parent.getContext() != context) {
				method = null;
				context = parent.getContext();
				// The item is fetched here only for the lookup; getMethod needs an exact parameter
				// type, so a handler declared for a supertype or interface of the item's class is
				// not found, e.g. a String item does not match a method taking Object.
				parameter = parent.getItemAtPosition(position);

				// A null item leaves method null, and since context is already updated no further
				// lookup happens for this Context.
				if (parameter != null) {
					try {
						method = context.getClass().getMethod(methodName, parameter.getClass());
					} catch (final SecurityException e) {
						Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
					} catch (final NoSuchMethodException e) {
						Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
					}
				}
			}
			// ** invoke method
			if (method != null) {
				try {
					// On later events parameter is still null, so the item at the new position is
					// fetched; an item whose class does not fit the resolved method is caught as
					// IllegalArgumentException and logged.
					method.invoke(parent.getContext(), (parameter == null) ? parent.getItemAtPosition(position) : parameter);
				} catch (final IllegalArgumentException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				} catch (final IllegalAccessException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				} catch (final InvocationTargetException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
		 */
		public void onNothingSelected(final AdapterView<?> parent) {
			// nothing to do.
		}
	}

	/**
	 * Calls a public Context method with the stored name and the full (AdapterView, View, int,
	 * long) listener signature.
	 */
	static private class OnItemSelectedDelegate implements AdapterView.OnItemSelectedListener {
		private Method method;

		private Context context;

		private final String methodName;

		/**
		 * @param methodName
		 */
		private OnItemSelectedDelegate(final String methodName) {
			this.methodName = methodName;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View,
		 * int, long)
		 */
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			// ** validate activity
			if (parent.getContext() != context) {
				context = parent.getContext();
				method = null;

				// ** find method for
				// "(AdapterView<?>, View, int, long)"
				try {
					method = context.getClass().getMethod(methodName, AdapterView.class, View.class, int.class, long.class);
				} catch (final SecurityException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				} catch (final NoSuchMethodException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}
			}
			// ** check method
			if (method != null) {
				try {
					method.invoke(parent.getContext(), parent, view, position, id);
				} catch (final IllegalArgumentException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				} catch (final IllegalAccessException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				} catch (final InvocationTargetException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
		 */
		public void onNothingSelected(final AdapterView<?> parent) {
			// Repeats the lookup from onItemSelected because the first event seen for a Context
			// may be this one.
			if (parent.getContext() != context) {
				context = parent.getContext();
				method = null;

				// ** find method for
				// "(AdapterView<?>, View, int, long)"
				try {
					method = context.getClass().getMethod(methodName, AdapterView.class, View.class, int.class, long.class);
				} catch (final SecurityException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				} catch (final NoSuchMethodException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				}
			}
			// ** check method
			if (method != null) {
				try {
					// The same handler receives nothing-selected as a call with a null view,
					// AdapterView.INVALID_POSITION and AdapterView.INVALID_ROW_ID, so it has to
					// check the position before using it.
					method.invoke(parent.getContext(), parent, null, AdapterView.INVALID_POSITION, AdapterView.INVALID_ROW_ID);
				} catch (final IllegalArgumentException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				} catch (final IllegalAccessException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				} catch (final InvocationTargetException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				}
			}
		}
	}

	/**
	 * Click counterpart of OnItemSelectedDereferencedDelegate, with a fallback lookup when the
	 * first clicked item is null.
	 */
	static private class OnItemClickDereferencedDelegate implements AdapterView.OnItemClickListener {
		private Context context;

		private final String methodName;

		private Method method;

		/**
		 * @param methodName
		 */
		private OnItemClickDereferencedDelegate(final String methodName) {
			super();
			this.methodName = methodName;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int,
		 * long)
		 */
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			Object parameter = null;

			// ** validate activity
			if (parent.getContext() != context) {
				context = parent.getContext();
				method = null;

				// ** try to find first parameter type
				parameter = parent.getItemAtPosition(position);

				// Without an item there is no type to match, so the first public non-static method
				// with the name and one parameter from getMethods() is taken; that array has no
				// defined order, so with several such overloads the choice is not fixed.
				if (parameter == null) {
					// ** search for any method
					final Method[] methods = context.getClass().getMethods();

					for (final Method method : methods) {
						// ** check for public non-static method with one parameter
						if (((method.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC)) == Modifier.PUBLIC) && (method.getName().equals(methodName)) && (method.getParameterTypes().length == 1)) {
							// The loop variable shadows the field, so this.method is needed to
							// store the match.
							this.method = method;

							break;
						}
					}
				} else {
					try {
						method = context.getClass().getMethod(methodName, parameter.getClass());
					} catch (final SecurityException e) {
						Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
					} catch (final NoSuchMethodException e) {
						Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
					}
				}
			}
			// ** check method
			if (method != null) {
				try {
					// A null item is passed as a null argument, which invoke accepts when the
					// resolved method takes a reference type.
					method.invoke(parent.getContext(), (parameter == null) ? parent.getItemAtPosition(position) : parameter);
				} catch (final IllegalArgumentException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				} catch (final IllegalAccessException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				} catch (final InvocationTargetException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}
			}
		}
	}

	/**
	 * Click counterpart of OnItemSelectedDelegate: the handler gets the full (AdapterView, View,
	 * int, long) arguments.
	 */
	static private class OnItemClickDelegate implements AdapterView.OnItemClickListener {
		private Context context;

		private final String methodName;

		private Method method;

		/**
		 * @param methodName
		 */
		private OnItemClickDelegate(final String methodName) {
			super();
			this.methodName = methodName;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int,
		 * long)
		 */
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// ** validate activity
			if (parent.getContext() != context) {
				context = parent.getContext();
				method = null;

				// ** find method for
				// "(AdapterView<?>, View, int, long)"
				try {
					method = context.getClass().getMethod(methodName, AdapterView.class, View.class, int.class, long.class);
				} catch (final SecurityException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				} catch (final NoSuchMethodException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}
			}
			// ** check method
			if (method != null) {
				try {
					// After the check above the parent's current Context is the cached one, so the
					// method is invoked on the object it was resolved from.
					method.invoke(parent.getContext(), parent, view, position, id);
				} catch (final IllegalArgumentException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				} catch (final IllegalAccessException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				} catch (final InvocationTargetException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}
			}
		}
	}
}
