/*
 * Stand-in for the phone's radio (not Aykro's code): a Robolectric shadow of TelephonyManager
 * whose getNeighboringCellInfo() returns the neighbouring cells set on it, or null when set to
 * null, as the Android under Robolectric answers.
 */
package pl.belnofen.zur.aykro.stubs;

import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowNeighborTelephonyManager extends ShadowTelephonyManager {

	private volatile List<NeighboringCellInfo> neighboringCells = new ArrayList<>();

	public void setNeighboringCellInfo(List<NeighboringCellInfo> cells) {
		neighboringCells = cells == null ? null : new ArrayList<>(cells);
	}

	@Implementation
	protected List<NeighboringCellInfo> getNeighboringCellInfo() {
		List<NeighboringCellInfo> cells = neighboringCells;
		return cells == null ? null : new ArrayList<>(cells);
	}
}
