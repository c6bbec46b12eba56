package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.settings;

/**
 * Formatting settings of RNC files.
 */
public class RNCFormattingSettings {

	private int blankLinesBetweenDefines = 1;

	/**
	 * Returns the number of blank lines kept between two defines; -1 keeps the
	 * lines as they are.
	 */
	public int getBlankLinesBetweenDefines() {
		return blankLinesBetweenDefines;
	}

	public void setBlankLinesBetweenDefines(int blankLinesBetweenDefines) {
		this.blankLinesBetweenDefines = blankLinesBetweenDefines;
	}
}
