package com.meltelio.intellihome.floorplan;

import java.util.ArrayList;

/**
 * One floor of the floor plan: its background image (the zindex 0 overlay) and the overlays on it.
 */
public class Floor {
	private String name;
	private int level;
	private Overlay floorplan;
	private ArrayList<Overlay> overlays = new ArrayList<Overlay>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public int getLevel() { return level; }
	public void setLevel(int level) { this.level = level; }

	public Overlay getFloorplan() { return floorplan; }
	public void setFloorplan(Overlay floorplan) { this.floorplan = floorplan; }

	public ArrayList<Overlay> getOverlays() { return overlays; }
	public void setOverlays(ArrayList<Overlay> overlays) { this.overlays = overlays; }
}
