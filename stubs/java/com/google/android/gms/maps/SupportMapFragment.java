// Stand-in for the Google Maps SDK's SupportMapFragment: a support-library fragment whose view shows its GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapSurface surface = new MapSurface(inflater.getContext(), getMap());
		getMap().attach(surface);
		return surface;
	}

	/** Never null: the map is made on first call and draws once the view exists. */
	public final GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}
}
