package org.eclipse.lemminx.settings;

/**
 * Which inlay hints to show: all of them unless the user turns them off.
 */
public class XMLInlayHintSettings {

	private boolean enabled = true;

	private boolean showDefaultValue = true;

	private boolean showAttributeType = true;

	private boolean showElementType = true;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Returns true to show the default value of each declared attribute that a start tag leaves out.
	 */
	public boolean isShowDefaultValue() {
		return showDefaultValue;
	}

	public void setShowDefaultValue(boolean showDefaultValue) {
		this.showDefaultValue = showDefaultValue;
	}

	/**
	 * Returns true to show the declared type after an attribute's name.
	 */
	public boolean isShowAttributeType() {
		return showAttributeType;
	}

	public void setShowAttributeType(boolean showAttributeType) {
		this.showAttributeType = showAttributeType;
	}

	/**
	 * Returns true to show the declared type after a start tag's name.
	 */
	public boolean isShowElementType() {
		return showElementType;
	}

	public void setShowElementType(boolean showElementType) {
		this.showElementType = showElementType;
	}
}
