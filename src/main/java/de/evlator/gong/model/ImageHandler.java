/*
 * Loads images from URLs in the background and hands out placeholder drawables that switch to the
 * downloaded picture. getDrawable finds or creates one ImageLoadJob per URL in a hash-keyed table
 * and returns a new ImageDrawable that the job tracks through a weak reference. Drawing an
 * ImageDrawable whose job has not finished queues the job on a single background HandlerThread.
 * That thread downloads and decodes the bitmap, stores it on the job and posts the job to the main
 * thread so each live holder is drawn again. The nested classes reach shared state through the
 * static singleton, so getInstance must have run first; trim and trimHard release jobs that no
 * drawable still needs.
 */
package de.evlator.gong.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import de.evlator.gong.base.R;
import de.evlator.graphics.LargeBitmapDrawable;
import de.evlator.httpx.HttpClientTask;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.util.Log;

import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageHandler {

	/**
	 * Keyed by the URL's hashCode. Each value is a slot array because different URLs can share a
	 * hash, and slots may be null after a trim or before reuse.
	 */
	private SparseArray<ImageLoadJob[]> aData = new SparseArray<ImageLoadJob[]>();
	private BackgroundHandler aBackgroundHandler;
	private ForegroundHandler aForegroundHandler;
	/**
	 * The job the background thread is downloading right now, read and written only while locked
	 * on the singleton, so draw does not queue the same job again.
	 */
	private ImageLoadJob aRunning;
	private Context aContext;

	public ImageHandler(Context pContext) {
		// A single looper thread makes downloads run one after another, off the main thread;
		// getLooper blocks until the started thread has its looper and gives null if the thread is
		// not alive.
		HandlerThread ih = new HandlerThread("ImageHandler");
		ih.start();
		Looper l = ih.getLooper();
		if (l != null) {
			this.aBackgroundHandler = new BackgroundHandler(l);
		} else {
			throw new RuntimeException("failed to create image handler");
		}
		// Completion messages are handled on the main looper so views are touched only there.
		this.aForegroundHandler = new ForegroundHandler(pContext.getMainLooper());
		this.aContext = pContext;
	}

	private static ImageHandler aInstance;

	/**
	 * Created once from the application context; later calls ignore their argument. ImageDrawable
	 * and both handlers use this instance directly.
	 */
	public static ImageHandler getInstance(Context pContext) {
		if (aInstance == null) aInstance = new ImageHandler(pContext.getApplicationContext());
		return aInstance;
	}

	/**
	 * Zero-length start value, so a new job's first getDrawable falls through to the growing
	 * branch and gets a holder array of length 1.
	 */
	@SuppressWarnings("unchecked")
	private static final Reference<ImageDrawable>[] EMPTY_HOLDERS = new Reference[0];

	/**
	 * One download per distinct URL. drawable is the decoded image shared by all holders, passed
	 * turns true once the download has ended in any way, and holders are weak so the job does not
	 * keep its drawables alive.
	 */
	private static class ImageLoadJob {

		String url;
		Reference<ImageDrawable>[] holders = EMPTY_HOLDERS;
		Drawable drawable;
		protected boolean passed;
	}

	/**
	 * With pStrict true, returns null unless a job for pUrl already exists; otherwise the job is
	 * created as needed. Each call returns a new ImageDrawable with pCover as placeholder, even
	 * for a URL asked for before.
	 */
	public Drawable getDrawable(String pUrl, boolean pStrict, Drawable pCover) {
		ImageLoadJob mImageLoadJob = null;
		ImageLoadJob[] candidates;
		int nodeId = pUrl.hashCode();
		if ((candidates = this.aData.get(nodeId)) == null) {
			if (pStrict) return null;
			candidates = new ImageLoadJob[1];
			this.aData.put(nodeId, candidates);
		}
		int index = 0;
		// Index of the first empty slot in the bucket, kept for reuse if no job matches; -1 means
		// the bucket has no empty slot.
		int mImageLoadJobBucket = -1;
		for (; index < candidates.length; ++index) {
			if ((mImageLoadJob = candidates[index]) != null) {
				if (mImageLoadJob.url.equals(pUrl)) {
					break;
				}
			} else if (mImageLoadJobBucket == -1) {
				mImageLoadJobBucket = index;
			}
		}
		// The search ran to the end, so no job for this URL exists yet.
		if (index == candidates.length) {
			if (pStrict) return null;
			if (mImageLoadJobBucket == -1) {
				// Arrays cannot grow, so a full bucket is copied one longer and put back into the
				// map. Example: bucket [jobA] and a new URL with the same hash becomes [jobA,
				// new], with the new job in slot 1.
				ImageLoadJob[] clone = new ImageLoadJob[candidates.length + 1];
				System.arraycopy(candidates, 0, clone, 0, candidates.length);
				clone[mImageLoadJobBucket = candidates.length] = mImageLoadJob = new ImageLoadJob();
				this.aData.put(nodeId, clone);
			} else {
				mImageLoadJob = new ImageLoadJob();
				candidates[mImageLoadJobBucket] = mImageLoadJob;
			}
			mImageLoadJob.url = pUrl;
		}
		ImageDrawable mDrawableBucket = null;
		// A holder slot is reused if it is empty or its drawable has been collected; the first
		// such slot takes the new drawable.
		for (index = 0; index < mImageLoadJob.holders.length; ++index) {
			Reference<ImageDrawable> candidate = mImageLoadJob.holders[index];
			if (candidate == null) {
				mImageLoadJob.holders[index] = new WeakReference<ImageDrawable>(mDrawableBucket = new ImageDrawable(
						mImageLoadJob, pCover));
				break;
			} else if (candidate.get() == null) {
				mImageLoadJob.holders[index] = new WeakReference<ImageDrawable>(mDrawableBucket = new ImageDrawable(
						mImageLoadJob, pCover));
				break;
			}
		}
		// No free slot, which includes the zero-length start array: the holders are copied one
		// longer and the new reference is appended.
		if (index == mImageLoadJob.holders.length) {
			Reference<ImageDrawable>[] newHolders = new Reference[mImageLoadJob.holders.length + 1];
			System.arraycopy(mImageLoadJob.holders, 0, newHolders, 0, mImageLoadJob.holders.length);
			newHolders[mImageLoadJob.holders.length] = new WeakReference<ImageDrawable>(
					mDrawableBucket = new ImageDrawable(mImageLoadJob, pCover));
			mImageLoadJob.holders = newHolders;
		}
		return mDrawableBucket;
	}

	/**
	 * Shows the cover until its job has an image, then draws its own copy of that image scaled
	 * into its bounds over a solid background.
	 */
	public static class ImageDrawable extends Drawable {

		private ImageLoadJob aJob;
		/**
		 * Set once in draw, from the job's result or from a built-in empty cover when the download
		 * produced nothing; null until then.
		 */
		private Drawable aDrawable;
		private Drawable aDrawableFallback;
		private ColorFilter aColorFilter;
		/**
		 * Kept so that a drawable created later in draw gets the alpha that was set before it
		 * existed.
		 */
		private int aAlpha = 255;
		private boolean aDiscard;

		private ImageDrawable(ImageLoadJob pBackground, Drawable pCover) {
			this.aJob = pBackground;
			this.aDrawableFallback = pCover;
		}

		/**
		 * Size comes from the loaded image, else the cover, else the base class value of -1.
		 */
		@Override
		public int getIntrinsicWidth() {
			if (this.aDrawable != null) {
				return this.aDrawable.getIntrinsicWidth();
			}
			if (this.aDrawableFallback != null) {
				return this.aDrawableFallback.getIntrinsicWidth();
			}
			return super.getIntrinsicWidth();
		}

		@Override
		public int getIntrinsicHeight() {
			if (this.aDrawable != null) {
				return this.aDrawable.getIntrinsicHeight();
			}
			if (this.aDrawableFallback != null) {
				return this.aDrawableFallback.getIntrinsicHeight();
			}
			return super.getIntrinsicHeight();
		}

		/**
		 * Draw also drives loading: a finished job is turned into aDrawable here, and an
		 * unfinished one is queued.
		 */
		@Override
		public void draw(Canvas pCanvas) {
			if (this.aDrawable == null) {
				if (this.aJob.passed) {
					if (this.aJob.drawable != null) {
						// Each ImageDrawable takes its own drawable from
						// LargeBitmapDrawable.duplicate of the shared result, then gets the stored
						// alpha and fitted bounds.
						this.aDrawable = LargeBitmapDrawable.duplicate(aInstance.aContext.getResources(),
								this.aJob.drawable);
						this.aDrawable.setAlpha(this.aAlpha);
						this.updateBounds(getBounds());
						Drawable.Callback mCallback = getCallback();
						// ImageView ignores setImageDrawable with the drawable it already holds,
						// so setting null first makes it take the new intrinsic size.
						if (mCallback instanceof ImageView) {
							((ImageView) mCallback).setImageDrawable(null);
							((ImageView) mCallback).setImageDrawable(this);
						}
					} else {
						// A finished job without a drawable means the download or decode failed; a
						// built-in empty cover is shown and no new request is made.
						this.aDrawable = ContextCompat.getDrawable(aInstance.aContext,
								R.drawable.broadcast_details_empty_cover);
						this.aDrawable.setAlpha(this.aAlpha);
						this.updateBounds(getBounds());
					}
				} else {
					// Skips jobs whose message is already queued; the check on aRunning under the
					// lock covers the job being downloaded at this moment.
					if (!aInstance.aBackgroundHandler.hasMessages(0, this.aJob)) {
						synchronized (aInstance) {
							if (aInstance.aRunning != this.aJob) {
								Message.obtain(aInstance.aBackgroundHandler, 0, this.aJob).sendToTarget();
							}
						}
					}
				}
			}
			// Drawing is clipped to the bounds and a fixed colour fills them first; save and
			// restore keep the clip from leaking into the caller's canvas.
			pCanvas.save();
			pCanvas.clipRect(getBounds());
			pCanvas.drawColor(0xFF1A2F44);
			if (this.aDrawable != null) {
				this.aDrawable.draw(pCanvas);
			} else if (this.aDrawableFallback != null) {
				this.aDrawableFallback.draw(pCanvas);
			}
			pCanvas.restore();
		}

		@Override
		public Drawable getCurrent() {
			return this.aDrawable == null ? this.aDrawableFallback : this.aDrawable;
		}

		/**
		 * With neither image nor cover there is nothing to size.
		 */
		@Override
		protected void onBoundsChange(Rect bounds) {
			if (this.aDrawable == null && this.aDrawableFallback == null) {
				return;
			}

			this.updateBounds(bounds);
		}

		/**
		 * Images wider than tall use measureScaleOverscan, others measureScale; the scaled size is
		 * rounded up and centred in the bounds. Example: a scale of 0.5 on a 401 px wide image
		 * gives 200.5, rounded to 201. The cover is simply stretched to the bounds.
		 */
		private void updateBounds(Rect bounds) {
			Rect outBounds = new Rect();
			if (this.aDrawable != null) {
				final float scale;
				if (this.aDrawable.getIntrinsicWidth() > this.aDrawable.getIntrinsicHeight()) {
					scale = GraphicUtils.measureScaleOverscan(bounds.width(), bounds.height(),
							this.aDrawable.getIntrinsicWidth(), this.aDrawable.getIntrinsicHeight());
				} else {
					scale = GraphicUtils.measureScale(bounds.width(), bounds.height(), this.aDrawable.getIntrinsicWidth(),
							this.aDrawable.getIntrinsicHeight());
				}
				Gravity.apply(Gravity.CENTER,
						(int) Math.ceil(this.aDrawable.getIntrinsicWidth() * scale),
						(int) Math.ceil(this.aDrawable.getIntrinsicHeight() * scale), bounds, outBounds);
				this.aDrawable.setBounds(outBounds);
			} else if (this.aDrawableFallback != null) {
				this.aDrawableFallback.setBounds(bounds);
			}
		}

		/**
		 * Alpha is applied to both layers and remembered for a drawable created later.
		 */
		@Override
		public void setAlpha(int pAlpha) {
			if (this.aAlpha != pAlpha) {
				this.aAlpha = pAlpha;
				if (this.aDrawable != null) {
					this.aDrawable.setAlpha(this.aAlpha);
				}
				if (this.aDrawableFallback != null) {
					this.aDrawableFallback.setAlpha(this.aAlpha);
				}
			}
		}

		@Override
		public void setColorFilter(ColorFilter pColorFilter) {
			if (this.aColorFilter != pColorFilter) {
				this.aColorFilter = pColorFilter;
				if (this.aDrawable != null) {
					this.aDrawable.setColorFilter(this.aColorFilter);
				}
				if (this.aDrawableFallback != null) {
					this.aDrawableFallback.setColorFilter(this.aColorFilter);
				}
			}
		}

		@Override
		public int getOpacity() {
			// an opaque background colour is always painted first
			return PixelFormat.OPAQUE;
		}

		/**
		 * Read by trim, which drops a job whose remaining live drawables are all discarded and
		 * hidden.
		 */
		public boolean isDiscarded() {
			return this.aDiscard;
		}

		/**
		 * Runs once: detaches the callback so nothing is invalidated any more, hides the drawable,
		 * then marks it.
		 */
		public void discard() {
			if (!this.aDiscard) {
				setCallback(null);
				setVisible(false, false);
				this.aDiscard = true;
			}
		}

	}

	/**
	 * Runs on the main thread when a job's bitmap is ready. Each live holder is pushed back into
	 * its ImageView or invalidated so it is drawn again, and slots of collected drawables are
	 * cleared.
	 */
	private static class ForegroundHandler extends Handler {

		public ForegroundHandler(Looper pLooper) {
			super(pLooper);
		}

		@Override
		public void handleMessage(Message pMessage) {
			ImageLoadJob mJob = (ImageLoadJob) pMessage.obj;
			for (int i = 0; i < mJob.holders.length; i++) {
				Reference<ImageDrawable> candidate = mJob.holders[i];
				if (candidate != null) {
					ImageDrawable mDrawable = candidate.get();
					if (mDrawable != null) {
						Drawable.Callback mCallback = mDrawable.getCallback();
						if (mCallback instanceof ImageView) {
							((ImageView) mCallback).setImageDrawable(null);
							((ImageView) mCallback).setImageDrawable(mDrawable);
						} else {
							mDrawable.invalidateSelf();
						}
					} else {
						mJob.holders[i] = null;
					}
				}
			}
		}
	}

	/**
	 * Handles one job per message on the background thread; aRunning is set while the request runs
	 * and cleared after execute returns.
	 */
	private static class BackgroundHandler extends Handler {

		public BackgroundHandler(Looper pLooper) {
			super(pLooper);
		}

		@Override
		public void handleMessage(Message pMessage) {
			synchronized (aInstance) {
				aInstance.aRunning = (ImageLoadJob) pMessage.obj;
			}
			final ImageLoadJob job = (ImageLoadJob) pMessage.obj;
			HttpClientTask mTask = new HttpClientTask() {

				@Override
				public URL getUrl() throws MalformedURLException {
					return new URL(job.url);
				}

				// passed is set in the finally block whether decoding gave a bitmap, gave null or
				// threw, so draw stops queuing the job; the main thread is notified only for a
				// non-null bitmap.
				@Override
				public void onProcess(InputStream pIs) {
					try {
						Bitmap mBitmap = BitmapFactory.decodeStream(pIs);
						if (mBitmap != null) {
							job.drawable = LargeBitmapDrawable.newDrawable(aInstance.aContext.getResources(), mBitmap);
							Message.obtain(aInstance.aForegroundHandler, 0, job).sendToTarget();
						}
					} catch (Throwable t) {
						Log.e(this, t);
					} finally {
						job.passed = true;
					}
				}

				// A failed request also counts as finished; drawable stays null, so holders later
				// show the empty cover.
				@Override
				protected void onFailure(int pCode, int pStatus, Throwable pThrowable) {
					job.passed = true;
				}
			};
			mTask.execute(2);
			synchronized (aInstance) {
				aInstance.aRunning = null;
			}
		}

	}

	/**
	 * Frees each job whose drawables are gone or hidden: dead references are cleared, hidden live
	 * drawables are discarded and removed, and the first visible drawable keeps the job. A freed
	 * job has its shared drawable recycled and its slot nulled.
	 */
	public void trimHard() {
		ImageLoadJob[] mPackageList;
		Reference<ImageDrawable> candidate;
		for (int i = 0, size = this.aData.size(); i < size; ++i) {
			// Counts null slots in this bucket, both those already empty and those freed now; live
			// jobs skip the count through continue.
			int nullHolderCounter = 0;
			mPackageList = this.aData.valueAt(i);
			for (int j = 0; j < mPackageList.length; j++) {
				if (mPackageList[j] != null) {
					int holderIndex = 0;
					for (; holderIndex < mPackageList[j].holders.length; ++holderIndex) {
						candidate = mPackageList[j].holders[holderIndex];
						if (candidate == null) continue;
						ImageDrawable mDrawable = candidate.get();
						if (mDrawable == null) {
							// purge dead references
							mPackageList[j].holders[holderIndex] = null;
						} else {
							if (!mDrawable.isVisible()) {
								mDrawable.discard();
								mPackageList[j].holders[holderIndex] = null;
							} else {
								break;
							}
						}
					}
					if (holderIndex == mPackageList[j].holders.length) {
						if (mPackageList[j].drawable != null) {
							LargeBitmapDrawable.recycle(mPackageList[j].drawable);
							mPackageList[j].drawable = null;
						}
						mPackageList[j] = null;
					} else {
						continue;
					}
				}
				++nullHolderCounter;
			}
			// A bucket with only null slots is removed. Entries after it move down one index, so i
			// and size step back. Example: [jobA, null] with jobA freed gives a count of 2, and
			// the key is deleted.
			if (nullHolderCounter == mPackageList.length) {
				this.aData.delete(this.aData.keyAt(i));
				--size;
				--i;
			}
		}

	}

	/**
	 * Gentler than trimHard: nothing is discarded here, and a job is freed only if each of its
	 * live drawables is already both hidden and discarded; visible or merely hidden drawables keep
	 * it. Bucket removal works as in trimHard.
	 */
	public void trim() {
		ImageLoadJob[] mPackageList;
		Reference<ImageDrawable> candidate;
		for (int i = 0, size = this.aData.size(); i < size; ++i) {
			int nullHolderCounter = 0;
			mPackageList = this.aData.valueAt(i);
			for (int j = 0; j < mPackageList.length; j++) {
				if (mPackageList[j] != null) {
					int holderIndex = 0;
					for (; holderIndex < mPackageList[j].holders.length; ++holderIndex) {
						candidate = mPackageList[j].holders[holderIndex];
						if (candidate == null) continue;
						ImageDrawable mDrawable = candidate.get();
						if (mDrawable == null) {
							// purge dead references
							mPackageList[j].holders[holderIndex] = null;
						} else {
							if (!mDrawable.isVisible() && mDrawable.isDiscarded()) {
								// discarded and hidden drawables do not keep the job alive
							} else {
								break;
							}
						}
					}
					if (holderIndex == mPackageList[j].holders.length) {
						if (mPackageList[j].drawable != null) {
							LargeBitmapDrawable.recycle(mPackageList[j].drawable);
							mPackageList[j].drawable = null;
						}
						mPackageList[j] = null;
					} else {
						continue;
					}
				}
				++nullHolderCounter;
			}
			if (nullHolderCounter == mPackageList.length) {
				this.aData.delete(this.aData.keyAt(i));
				--size;
				--i;
			}
		}

	}

}
