/*
 * Shows a PDF from the "url" setting in a PdfRendererView, moving the fragment from its loading
 * phase to its content phase when loading ends. onLayoutCreated finds the view and enters the
 * loading phase; updateContent then starts the download. Success and error both end the loading
 * phase.
 */
package com.belsatro.sdk.activity.content.pdf;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwnerKt;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.util.CTextUtils;
import com.rajat.pdfviewer.PdfRendererView;

import com.rajat.pdfviewer.HeaderData;

/**
 * Displays a PDF document loaded from the "url" setting
 */
public class BelsatroPdfFragment extends BelsatroContentFragment {

    public static final int defaultPage = 0;

    /**
     * The primary PDF view
     */
    public PdfRendererView pdfView;


    /**
     * Resources layout to inflate
     */
    @Override
    public final int getLayout( ) {
        return R.layout.belsatro_pdf_fragment;
    }

    /**
     * Called with the inflated layout
     * @param inflatedView The inflated view
     * @param settings Settings
     */
    @Override
    public final void onLayoutCreated(View inflatedView, Bundle settings) {
        pdfView = ( PdfRendererView ) findViewById( R.id.pdf_fragment_pdf_view );
        startLoadingPhase();
    }

    @Override
    public final void updateContent( BelsatroScreenActivity screenActivity, Bundle settings ) {
        String url = settings.getString( "url" );

        // With no url there is nothing to load, so the content phase starts at once and the viewer
        // stays empty.
        if( CTextUtils.isEmpty( url ) ) {
            startContentPhase();
            return;
        }

        // Only spaces are percent-encoded; other characters pass through as given, e.g. "a b.pdf"
        // becomes "a%20b.pdf".
        url = url.replace(" ", "%20" );

        Lifecycle lifecycle = getLifecycle();
        // The listener is set before initWithUrl so no status callback is missed; start and
        // progress events are ignored because the loading phase covers them.
        pdfView.setStatusListener(new PdfRendererView.StatusCallBack() {
            @Override public void onPdfLoadStart() {

            }
            @Override public void onPdfLoadProgress(int progress, long downloadedBytes, Long totalBytes) {

            }
            @Override
            public void onPdfLoadSuccess(String str) {
                i( "onPdfLoadSuccess: %s", str );
                startContentPhase();
            }
            @Override
            public void onError(Throwable error) {
                // Errors also end the loading phase so the screen never stays on the loading
                // state; the error itself is not logged.
                startContentPhase();
            }
            @Override public void onPageChanged(int currentPage, int totalPage) {
                d( "onPageChanged(%s, %s)", currentPage, totalPage );
            }
            public void onPdfRenderStart() {

            }
            public void onPdfRenderSuccess() {

            }
        });

        // Passes the fragment's coroutine scope and lifecycle so the viewer's download and render
        // work is tied to this fragment.
        pdfView.initWithUrl(url, new HeaderData(), LifecycleOwnerKt.getLifecycleScope( this ), lifecycle);
    }
}
