package com.meltelio.intellihome.isy;

/**
 * An ISY variable: type 1 (integer) or 2 (state), its id within the type, name, value and init.
 */
public class ISYVariable {
	private int type;
	private int id;
	private String name;
	private int value;
	private int init;
	private String lastChanged;

	/**
	 * type + "_" + id, e.g. 2_5: the key ISYManager keeps variables under.
	 */
	public String getUniqueId() {
		return type + "_" + id;
	}

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public int getValue() { return value; }
	public void setValue(int value) { this.value = value; }

	public int getInit() { return init; }
	public void setInit(int init) { this.init = init; }

	public String getLastChanged() { return lastChanged; }
	public void setLastChanged(String lastChanged) { this.lastChanged = lastChanged; }
}
