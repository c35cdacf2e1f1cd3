package com.telredor.iheart.iheart;

/**
 * One thumbnail of the history strip: the session's age and date as shown, the session it opens,
 * the HistoryPoint it was merged into, and its position in the strip once laid out.
 */
public class ScrollingPoint {
    public String Age = "";
    public String date = "";
    public int sessionId = -1;
    public int graphIndex = 0;
    /**
     * Pixels in the strip; scrolling to left + width / 2 selects this thumbnail.
     */
    public int left = 0;
    public int width = 0;
}
