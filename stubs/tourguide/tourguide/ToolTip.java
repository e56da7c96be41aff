/* Stand-in for the TourGuide library's ToolTip (not served by any registry): the title,
 * description, background colour and side of the target (a Gravity) of one tour step. */
package tourguide.tourguide;

public class ToolTip {
    String mTitle;
    String mDescription;
    int mBackgroundColor;
    int mGravity;

    public ToolTip setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    public ToolTip setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        mDescription = description;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }
}
