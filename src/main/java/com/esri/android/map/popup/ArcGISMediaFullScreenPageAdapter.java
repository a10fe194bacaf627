/*
 * Builds the full-screen pages for a popup's media in a ViewPager: each page shows one media item
 * from the shared ArcGISMediaAdapter, whose count, items, cached media views, value formatter and
 * popup style it reads. instantiateItem builds a MediaPageView for a position and adds it to the
 * container, and destroyItem removes that same view again. Each page stacks a title at the top, a
 * caption at the bottom and the media in between. While the media is still loading, a progress
 * placeholder stands in until the cached media view reports LOADED through its status listener.
 * Tapping a long caption opens a scrollable full caption panel, and taps on the media or on the
 * panel hide it.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.popup.PopupMediaInfo;

import java.text.DecimalFormat;

import org.achartengine.internal.GraphicalView;
import org.achartengine.internal.chart.k;
import org.achartengine.internal.model.ValueObject;
import org.achartengine.internal.model.b;

public class ArcGISMediaFullScreenPageAdapter extends PagerAdapter {

    /**
     * Source of the page count, items, cached media views, formatter and popup style; every page
     * built reads from it.
     */
    ArcGISMediaAdapter mediaAdapter;
    /**
     * Used for the dp-to-pixel conversions in each page's layout.
     */
    Context context;

	public ArcGISMediaFullScreenPageAdapter( Context context, ArcGISMediaAdapter mediaAdapter ) {
		this.mediaAdapter = mediaAdapter;
		this.context = context;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the page view returned by instantiateItem, so it can be removed as a View.
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

        // Popup info that is not an ArcGISPopupInfo has no media infos, so no page is built and
        // null is returned.
        if ( !( this.mediaAdapter.popup.popupInfo instanceof ArcGISPopupInfo) )
            return null;

        PopupMediaInfo[] mediaInfos = mediaAdapter.popup.popupInfo == null ? null : ((ArcGISPopupInfo)mediaAdapter.popup.popupInfo).getMediaInfos();

        ArcGISMediaFullScreenPageAdapter.MediaPageView mv = null;
        // With no media infos nothing is added to the container and null is returned for this
        // position.
        if (mediaInfos != null && mediaInfos.length > 0) {
            mv = new ArcGISMediaFullScreenPageAdapter.MediaPageView(context, position);
            container.addView(mv);
        }
		return mv;
	}

	@Override
	public int getCount() {
		// Positions run from 0 to count minus one and index both getItem and mMediaViewCache.
		return mediaAdapter.getCount();
	}

	@Override
	public boolean isViewFromObject( View pageView, Object mediaPageView ) {
		// Identity check, because each page object is its own view.
		return ((MediaPageView) mediaPageView == pageView);
	}

	class MediaPageView extends RelativeLayout {

        TextView titleView;
        TextView captionView;
        ScrollView scrollView;

        /**
         * Picks the view for loaded media: a chart view if the media view has a chart, else an
         * image view if it has a bitmap, else a red error text. Each result gets id 4.
         */
        View createView( ArcGISPopupStyle popupStyle, final ArcGISMediaAdapter.MediaView mv, final int position ) {
            View v;
            if ( mv.getChart() != null ) {
		        org.achartengine.internal.chart.a chart = mv.getChart();
                // For a chart of type k, the popup background color is passed to e().h before the
                // view is built.
                if ( chart instanceof k )
                    ((k)chart).e().h(popupStyle.getPopupBackgroundColor());

		        final GraphicalView graphicalView = new GraphicalView(this.getContext(), chart);
                graphicalView.setGestureDetector( new GestureDetector( this.getContext(), new GestureDetector.SimpleOnGestureListener() {
                    public boolean onSingleTapConfirmed( MotionEvent event ) {
                        // Passes the tap coordinates to graphicalView.a and shows different
                        // caption text depending on the result type.
                        ValueObject vo = graphicalView.a( event.getX(), event.getY() );
                        if ( vo instanceof b ) {
                            // update text
                            b pie = ( b ) vo;
                            // Builds the caption from a() and b(), then c() times 100 as a percent
                            // unless it is NaN. For example, c() = 0.256 gives "(25.60%)".
                            captionView.setText( pie.a()  + " " + pie.b()  +
                                ((Double.isNaN( pie.c() ) ? "" : " (" + new DecimalFormat( "##.00" ).format( pie.c() * 100 ) + "%)" ) ) );
                        }
                        else {
                            // Any other tap result restores the item's formatted caption.
                            captionView.setText( mediaAdapter.valueFormat.formatValue( mediaAdapter.getItem( position ).getCaption(), null ) );
                        }
                        // A tap on the chart also hides the full caption panel if one exists.
                        if ( scrollView != null )
                            scrollView.setVisibility( View.GONE );
                        captionView.invalidate();
                        return true;
                    }

                    public boolean onDown( MotionEvent event ) { return true; }
                } ) ) ;
                v = graphicalView;
            }
            else if ( mv.getBitmap() != null ) {
                // This image view consumes every touch and uses it only to hide the full caption
                // panel.
                final ImageView imageView = new ImageView( this.getContext() ) {
                    public boolean onTouchEvent( MotionEvent event ) {
                        if ( scrollView != null )
                            scrollView.setVisibility( View.GONE );
                        return true;
                    }
                } ;
                // Until the bitmap is LOADED, a progress drawable is shown and a listener swaps in
                // the bitmap on any status change.
                if ( !ArcGISMediaAdapter.MediaView.STATUS.LOADED.equals( mv.getStatus() ) ) {
                    ProgressBar loader = new ProgressBar( this.getContext() );
                    imageView.setImageDrawable( loader.getProgressDrawable() );
                    mv.statusListener = new ArcGISMediaAdapter.MediaView.LoadStatusListener()  {
                        public void onLoadStatusChanged( ArcGISMediaAdapter.MediaView.STATUS status ) {
                            imageView.setImageBitmap( mv.getBitmap() );
                        }
                    } ;
                }
                else {
                    imageView.setImageBitmap( mv.getBitmap() );
                }
                imageView.setId( 4 );
                v = imageView;
            }
            else {
                // Neither a chart nor a bitmap is present, so the media view's error message is
                // shown instead.
                TextView tv = new TextView( this.getContext() );
                tv.setGravity( Gravity.CENTER );
                tv.setText( mv.getErrorMessage() );
                tv.setTextColor( Color.RED );
                tv.setTypeface( Typeface.DEFAULT_BOLD );
                tv.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 30f );
                v = tv;
            }
            v.setId( 4 );
            return v;
        }

        public MediaPageView( Context context, final int position ) {
			super( context );

            // All page colors and fonts come from the popup layout's style.
            final ArcGISPopupStyle popupStyle = mediaAdapter.popup.getLayout().getStyle();
            setBackgroundColor( popupStyle.getPopupBackgroundColor() );
            setGravity( Gravity.CENTER_VERTICAL );

            titleView = new TextView( this.getContext() );
            // Ids 1 and 2 let the media view's layout rules refer to the title and caption views.
            titleView.setId( 1 );
            captionView = new TextView( this.getContext() );
            captionView.setId( 2 );
            scrollView = new ScrollView( this.getContext() );

            titleView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, popupStyle.getMediaFullScreenTitleFontSize() );
            titleView.setTypeface( popupStyle.getMediaFullScreenTitleFontType(), popupStyle.getMediaFullScreenTitleFontStyle() );
            titleView.setTextColor( popupStyle.getMediaFullScreenTitleColor() );
            String title = mediaAdapter.getItem( position ).getTitle();
            titleView.setText( mediaAdapter.valueFormat.formatValue( mediaAdapter.popup.mFeatureType, title, null ) ) ;
            titleView.setGravity( Gravity.CENTER );
            titleView.setLines( 2 );

            // The title gets a fixed 80dp height across the full width, enough for its two lines.
            LayoutParams titleLP = new LayoutParams(
                             RelativeLayout.LayoutParams.MATCH_PARENT, // width
                             PopupUtil.convertDpInPixels( ArcGISMediaFullScreenPageAdapter.this.context, 80 ) );// height
            titleLP.alignWithParent = true;
            addView( titleView, titleLP ) ;

            // A load starts only from NOT_LOADED, so building a page for media that is already
            // loading does not start a second load.
            final ArcGISMediaAdapter.MediaView mv = mediaAdapter.mMediaViewCache.get( position );
            if (mv.getStatus() == ArcGISMediaAdapter.MediaView.STATUS.NOT_LOADED)
                mv.loadMediaAsync();
            final RelativeLayout.LayoutParams imageParms = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, // width
                    RelativeLayout.LayoutParams.WRAP_CONTENT ) ; // height
            imageParms.alignWithParent = false;
            // The media sits between the title and the caption. RelativeLayout resolves these ids
            // at layout time, so the caption can be added later.
            imageParms.addRule( RelativeLayout.BELOW,  titleView.getId() );
            imageParms.addRule( RelativeLayout.ABOVE, captionView.getId() );
            imageParms.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );
            // Margins are 20dp on the left and right and 50dp on the top and bottom.
            imageParms.setMargins( PopupUtil.convertDpInPixels( ArcGISMediaFullScreenPageAdapter.this.context, 20 ),
                                  PopupUtil.convertDpInPixels( ArcGISMediaFullScreenPageAdapter.this.context, 50 ),
                                  PopupUtil.convertDpInPixels( ArcGISMediaFullScreenPageAdapter.this.context, 20 ),
                                  PopupUtil.convertDpInPixels( ArcGISMediaFullScreenPageAdapter.this.context, 50 ) );


            final View imageView;
            // The status check and the listener install happen while holding the lock on the
            // current status object.
            synchronized( mv.getStatus() ) {
                if ( !ArcGISMediaAdapter.MediaView.STATUS.LOADED.equals( mv.getStatus() ) ) {
                    imageView = new ImageView( this.getContext() );
                    ProgressBar loader = new ProgressBar( this.getContext() );
                    ((ImageView)imageView).setImageDrawable( loader.getProgressDrawable() ) ;
	                // statusListener is a single field on the cached media view, so this
	                // assignment replaces any listener set earlier for the same position.
	                mv.statusListener = new ArcGISMediaAdapter.MediaView.LoadStatusListener() {
		                public void onLoadStatusChanged( ArcGISMediaAdapter.MediaView.STATUS status ) {
			                // On LOADED the placeholder is removed and the real view is added with
			                // the same layout params. Any other status leaves the placeholder in
			                // place.
			                if ( ArcGISMediaAdapter.MediaView.STATUS.LOADED.equals( status ) ) {
                                // incorporate this view into the MediaPageView
                                removeView( imageView );
                                View loadedView = createView( popupStyle, mv, position );
                                addView( loadedView, imageParms );
		                    }
                        }
	                } ;
                }
                else {
                    imageView = createView( popupStyle, mv, position );
                }
            }

            // This is either the placeholder or the finished media view, placed by the rules
            // above.
            addView( imageView, imageParms ) ;

            captionView.setTypeface( popupStyle.getMediaCaptionFontType(), popupStyle.getMediaCaptionFontStyle() ) ;
            captionView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, popupStyle.getMediaCaptionFontSize() );
            captionView.setTextColor( popupStyle.getMediaCaptionColor() );
            // The caption is cut to two lines with an ellipsis; the full text is reachable through
            // the click handler below.
            captionView.setText( mediaAdapter.valueFormat.formatValue( mediaAdapter.getItem(position).getCaption(), null ) );
            captionView.setGravity( Gravity.CENTER_HORIZONTAL );
            captionView.setLines( 2 );
            captionView.setEllipsize( TextUtils.TruncateAt.END );

            LayoutParams captionLP = new LayoutParams(
                             RelativeLayout.LayoutParams.MATCH_PARENT, // width
                             PopupUtil.convertDpInPixels( ArcGISMediaFullScreenPageAdapter.this.context, 80 ) );// height
            captionLP.alignWithParent = true;
            // Pins the 80dp caption strip to the bottom of the page.
            captionLP.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
            addView( captionView, captionLP ) ;

            captionView.setOnClickListener( new OnClickListener() {
                // Created on the first qualifying click and reused on later clicks of this page's
                // caption.
                private TextView fullScreenCaptionView;

                public void onClick( View view ) {
                    String caption = (String)captionView.getText();
                    // only captions longer than about two lines open the full caption view
                    float pixelWidth = captionView.getPaint().measureText( caption );
                    // Captions narrower than 1.99 view widths fit in the two-line strip, so the
                    // click is ignored. A 700px caption in a 400px view (1.75 widths) does
                    // nothing.
                    if ( pixelWidth < view.getWidth() * 1.99 )
                        return;

                    // The panel height grows by 55dp per view width of text, capped at 350dp. A
                    // 1000px caption in a 400px view gives 2.5 * 55 = 137dp; seven widths or more
                    // reach the 350dp cap.
                    int heightRatio = (int)( pixelWidth / view.getWidth() * 55 );
                    int minHeight = PopupUtil.convertDpInPixels( ArcGISMediaFullScreenPageAdapter.this.context, Math.min( 350, heightRatio ) );
                    if ( ( scrollView == null )  || ( fullScreenCaptionView == null ) ) {
                        // On the first open, the panel is built once: a full-size caption text
                        // inside the scroll view, which is added to the page aligned to the
                        // bottom.
                        scrollView.setBackgroundColor( popupStyle.getPopupBackgroundColor() );
                        fullScreenCaptionView = new TextView( MediaPageView.this.getContext() );
                        // Without a unit argument, TextView.setTextSize treats the size as sp,
                        // while the other text sizes here use dip.
                        fullScreenCaptionView.setTextSize( popupStyle.getMediaFullScreenCaptionFontSize() );
                        fullScreenCaptionView.setTextColor( popupStyle.getMediaFullScreenCaptionColor() );
                        fullScreenCaptionView.setTypeface( popupStyle.getMediaFullScreenCaptionFontType(),
                                                           popupStyle.getMediaFullScreenCaptionFontStyle() );
                        fullScreenCaptionView.setBackgroundColor( popupStyle.getPopupBackgroundColor() );
                        fullScreenCaptionView.setText( ((TextView)view).getText() );
                        fullScreenCaptionView.setGravity( Gravity.CENTER );
                        scrollView.addView( fullScreenCaptionView, new LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                                                                      ViewGroup.LayoutParams.MATCH_PARENT ) );
                        LayoutParams fullScreenCaptionLP = new LayoutParams(
                             ViewGroup.LayoutParams.MATCH_PARENT, // width
                             minHeight );// height
                        fullScreenCaptionLP.alignWithParent = true;
                        fullScreenCaptionLP.addRule( ALIGN_PARENT_BOTTOM );
                        addView( scrollView, fullScreenCaptionLP ) ;
                        // Tapping the full caption hides the panel again, keeping it for reuse.
                        fullScreenCaptionView.setOnClickListener( new View.OnClickListener() {
                                public void onClick( View view ) {
                                    scrollView.setVisibility( View.GONE );
                                }
                        } );
                    }
                    else {
                        // On later opens the existing panel gets the current caption text, is made
                        // visible again and is resized to the newly computed height.
                        fullScreenCaptionView.setText( ((TextView)view).getText() );
                        scrollView.setVisibility( View.VISIBLE );
                        LayoutParams fullScreenCaptionLP = new LayoutParams(
                             ViewGroup.LayoutParams.MATCH_PARENT, // width
                             minHeight );// height
                        fullScreenCaptionLP.alignWithParent = true;
                        fullScreenCaptionLP.addRule( ALIGN_PARENT_BOTTOM );
                        scrollView.setLayoutParams( fullScreenCaptionLP );
                        scrollView.invalidate();
                        // The new layout params only take effect after a layout pass, so one is
                        // requested.
                        requestLayout();
                    }
                }
            } ) ;
		}
	} ;
} ;
