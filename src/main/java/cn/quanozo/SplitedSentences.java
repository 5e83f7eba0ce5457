/*
 * Holds a start and an end position together with an array of strings.
 */
package cn.quanozo;

public class SplitedSentences {

	public float startPos;

	public float endPos;

	public String[] vFont;

	public SplitedSentences(float start, float end, String[] fonts) {

		this.startPos = start;
		this.endPos = end;
		this.vFont = fonts;
	}
}
