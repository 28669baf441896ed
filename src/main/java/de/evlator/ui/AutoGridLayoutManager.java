/*
 * Lays out a RecyclerView grid whose column count follows from a column width and spacings read
 * from styled attributes. Each measure with a known width fits as many columns as possible, caps
 * them at the item count, and reports the leftover width as extra padding, centring the grid. A
 * decoration added on attach turns each span's share of the width into left and right offsets that
 * keep the configured spacing.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.base.R;

public class AutoGridLayoutManager extends GridLayoutManager
{
	private int aExtraPadding;

	private int aColumnWidth;

	private int aHorizontalSpacing;

	private int aVerticalSpacing;

	private RecyclerView aRecyclerView;

	private final RecyclerView.ItemDecoration aSpacerDecoration = new RecyclerView.ItemDecoration()
	{
		@Override
		public void getItemOffsets( Rect aOutRect, View aView, RecyclerView aParent, RecyclerView.State aState )
		{
			final int aItemPosition = getPosition( aView );

			final int aSpanCount = getSpanCount();

			if( aItemPosition >= aSpanCount )
			{
				aOutRect.top += aVerticalSpacing;
			}

			if( aSpanCount <= 1 )
			{
				// A single column gets no offsets, which also drops the vertical spacing just
				// added.
				aOutRect.set( 0, 0, 0, 0 );
			}

			else
			{
				final int aParentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
				final int aColumn = aItemPosition % aSpanCount;
				final int aSpacesPerItem = aParentWidth / aSpanCount;
				final int aSpacesPerItemRemains = aParentWidth % aSpanCount;

				int aCurrentExtraSpaceLeft = 0;
				int aOffsetLeft = 0;

				// distribute the remaining pixels over the columns up to this item's column
				for( int i = 0; ( i < aSpanCount ) && ( i <= aColumn ); i++ )
				{
					aCurrentExtraSpaceLeft += aSpacesPerItemRemains;
					int aItemOffsetRight = 0;
					if( ( aCurrentExtraSpaceLeft > 0 ) && ( ( aSpanCount - aCurrentExtraSpaceLeft ) < aSpacesPerItemRemains ) )
					{
						aItemOffsetRight = aSpacesPerItem + 1;
						aCurrentExtraSpaceLeft -= aSpanCount;
					}
					else
					{
						aItemOffsetRight = aSpacesPerItem;
					}

					// Each slot is aSpacesPerItem wide, plus one pixel when a remainder pixel
					// falls to it, and the left offset continues the previous gap. Example: width
					// 320, 3 spans, column width 100, spacing 10 gives slots 107, 106, 107 and
					// offsets (0,7), (3,3), (7,0), so each gap is 7+3=10.
					aOutRect.left = aOffsetLeft;
					aOutRect.right = aItemOffsetRight - aColumnWidth - aOffsetLeft;

					aOffsetLeft = aHorizontalSpacing - aOutRect.right;
				}
			}
		}
	};

	public AutoGridLayoutManager( Context aContext, AttributeSet aAttrs, int aDefStyleAttr, int aDefStyleRes )
	{
		super( aContext, aAttrs, aDefStyleAttr, aDefStyleRes );

		final TypedArray a = aContext.obtainStyledAttributes( aAttrs, R.styleable.AutoGridLayoutManager,
		        aDefStyleAttr, aDefStyleRes );
		// Clamping the column width to at least 1 pixel keeps the column-fitting loop finite.
		aColumnWidth = Math.max(
		        a.getDimensionPixelSize( R.styleable.AutoGridLayoutManager_android_columnWidth, 1 ), 1 );
		aHorizontalSpacing = Math.max(
		        a.getDimensionPixelSize( R.styleable.AutoGridLayoutManager_android_horizontalSpacing, 0 ), 0 );
		aVerticalSpacing = Math.max(
		        a.getDimensionPixelSize( R.styleable.AutoGridLayoutManager_android_verticalSpacing, 0 ), 0 );
		a.recycle();
	}

	@Override
	public void onMeasure( RecyclerView.Recycler aRecycler, RecyclerView.State aState, int aWidthSpec, int aHeightSpec )
	{
		super.onMeasure( aRecycler, aState, aWidthSpec, aHeightSpec );

		final int aWidthMode = View.MeasureSpec.getMode( aWidthSpec );
		if( aWidthMode != View.MeasureSpec.UNSPECIFIED )
		{
			final int aWidth = View.MeasureSpec.getSize( aWidthSpec );
			final int aContentWidth = aWidth - super.getPaddingLeft() - super.getPaddingRight();

			int aColumnCount = 1;
			// Example: column width 100, spacing 10, content width 330 gives 210 and 320 fitting,
			// then 430 failing, so three columns and 10 pixels of extra padding.
			while( ( ( aColumnWidth * ( aColumnCount + 1 ) ) + ( aHorizontalSpacing * aColumnCount ) ) <= aContentWidth )
			{
				aColumnCount += 1;
			}

			// At least one column and no more than there are items, so short lists are centred.
			aColumnCount = Math.max( 1, Math.min( aColumnCount, getItemCount() ) );
			aExtraPadding = aContentWidth - ( ( aHorizontalSpacing * ( aColumnCount - 1 ) ) + ( aColumnWidth * aColumnCount ) );
			aExtraPadding = Math.max( aExtraPadding, 0 );
			if( getSpanCount() != aColumnCount )
			{
				setSpanCount( aColumnCount );
				aRecyclerView.invalidateItemDecorations();
			}
		}
	}

	@Override
	public int getPaddingLeft()
	{
		return( super.getPaddingLeft() + ( aExtraPadding / 2 ) );
	}

	@Override
	public int getPaddingRight()
	{
		int aPadding = super.getPaddingRight();
		// The odd leftover pixel goes to the right, so an extra padding of 11 splits into 5 and 6.
		aPadding += ( aExtraPadding / 2 ) + ( aExtraPadding % 2 );
		return( aPadding );
	}

	@Override
	public int getPaddingStart()
	{
		return( super.getPaddingStart() + ( aExtraPadding / 2 ) );
	}

	@Override
	public int getPaddingEnd()
	{
		int aPadding = super.getPaddingEnd();
		aPadding += ( aExtraPadding / 2 ) + ( aExtraPadding % 2 );
		return( aPadding );
	}

	@Override
	public void onAttachedToWindow( RecyclerView aView )
	{
		super.onAttachedToWindow( aView );

		aRecyclerView = aView;
		aRecyclerView.addItemDecoration( aSpacerDecoration, 0 );
	}

	@Override
	public void onDetachedFromWindow( RecyclerView aView, RecyclerView.Recycler aRecycler )
	{
		super.onDetachedFromWindow( aView, aRecycler );

		aRecyclerView.removeItemDecoration( aSpacerDecoration );
		aRecyclerView = null;
	}
}
