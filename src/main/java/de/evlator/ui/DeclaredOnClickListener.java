package de.evlator.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import de.evlator.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implementation of the listener for {@code android:onClick}.
 */
class DeclaredOnClickListener implements View.OnClickListener {
    /**
     * The view whose context chain is searched and which is named in the error message.
     */
    private final View mHostView;
    private final String mMethodName;

    /**
     * Resolved on the first click and cached along with the context that owns it.
     */
    private Method mMethod;

    private Context mContext;

    public DeclaredOnClickListener(final View hostView, final String methodName) {
        mHostView = hostView;
        mMethodName = methodName;
    }

    @Override
    public void onClick(final View view) {
        // Looked up lazily so the context chain is complete by the time of the first click.
        if (mMethod == null) {
            resolveMethod(mHostView.getContext(), mMethodName);
        }

        try {
            // If resolveMethod fails it throws, so this is only reached with a resolved method.
            mMethod.invoke(mContext, view);
        } catch (final IllegalAccessException e) {
            // Invocation failures are logged, not thrown, so a click never crashes on them.
            Log.e(this, "Could not execute non-public method for android:onClick", e);
        } catch (final InvocationTargetException e) {
            Log.e(this, "Could not execute method for android:onClick", e);
        }
    }

    /**
     * Resolves the {@link android.content.Context} in which a method with the
     * appropriate signature and name exists. Once resolved, the target
     * {@link Method} and its {@link android.content.Context} are stored in
     * {@link #mMethod} and {@link #mContext}, respectively.
     *
     * @param pContext the root context
     * @param name the method name
     */
    private void resolveMethod(Context pContext, final String name) {
        while (pContext != null) {
            try {
                // Restricted contexts are skipped but their base contexts are still searched.
                if (!pContext.isRestricted()) {
                    // Needs a public method (View) on the context class; the first match walking
                    // down the base chain wins.
                    mMethod = pContext.getClass().getMethod(mMethodName, View.class);
                    mContext = pContext;
                    return;
                }
            } catch (final NoSuchMethodException e) {
                // Failed to find method, keep searching up the hierarchy.
            }

            if (pContext instanceof ContextWrapper) {
                pContext = ((ContextWrapper)pContext).getBaseContext();
            } else {
                // Can't search up the hierarchy, null out and fail.
                pContext = null;
            }
        }

        final int lId = mHostView.getId();
        final String lIdString = lId == View.NO_ID ? "" : " with id '"
                + mHostView.getContext().getResources().getResourceEntryName(lId) + "'";
        // Thrown on each click until a context with that method is found, because mMethod stays
        // null.
        throw new IllegalStateException("Could not find method " + mMethodName
                + "(View) in a parent or ancestor Context for android:onClick "
                + "attribute defined on view " + mHostView.getClass() + lIdString);
    }
}
