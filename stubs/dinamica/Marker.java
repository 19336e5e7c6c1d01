// Stand-in for the Dinamica web framework, which no registry serves: only the members this project calls.
package dinamica;

/** A ${prefix:name@extraInfo} marker found in a template; its positions are not kept. */
public class Marker {
	private String name;
	private String extraInfo;

	public Marker(String name, String extraInfo, int start, int end) {
		this.name = name;
		this.extraInfo = extraInfo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
}
