/*
 * Chooses the player implementation from the device's API level: Jelly Bean and newer get the
 * caption-capable player, older devices get the plain one.
 */
package com.obdaro.android.mln.video;

import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;

import com.obdaro.android.mln.video.impl.BaseVideoPlayer;
import com.obdaro.android.mln.video.impl.DefaultVideoPlayer;
import com.obdaro.android.mln.video.impl.JellyBeanVideoPlayer;

public class VideoPlayerFactory {

	public static BaseVideoPlayer createPlayer(Context context, ViewGroup videoLayout,VideoControl controls) {
		
		if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN) {
			return new JellyBeanVideoPlayer (context, videoLayout, controls);
		}

		return new DefaultVideoPlayer(context, videoLayout, controls); 
		
	}
	
	
}
