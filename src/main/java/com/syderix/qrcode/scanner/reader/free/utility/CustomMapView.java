/*
 * Map view that stops its parent from taking over touch gestures while a finger is down, so drags
 * pan the map instead of the enclosing container.
 */
package com.syderix.qrcode.scanner.reader.free.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

public class CustomMapView extends MapView {

	public CustomMapView(Context context,AttributeSet attrs)
	{
		super (context,attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch(ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			System.out.println ("locked");
			getParent().requestDisallowInterceptTouchEvent(true);
			break;

		// Releases the parent on ACTION_UP. Any other action leaves the last request in place.
		case MotionEvent.ACTION_UP:
			System.out.println ("unlocked");
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
