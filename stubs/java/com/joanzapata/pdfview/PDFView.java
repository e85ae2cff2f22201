/*
 * Stand-in for com.joanzapata.pdfview.PDFView of AndroidPdfViewer, which can't be had here.
 * A plain view that renders nothing.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PDFView extends View {

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
