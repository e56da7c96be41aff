/* Stand-in for the TourGuide library's Sequence (not served by any registry): the steps of a
 * tour (TourGuides set up with playLater), the overlay and pointer they share, and how the tour
 * moves on (Overlay: a tap on the overlay shows the next step). */
package tourguide.tourguide;

import java.util.ArrayList;
import java.util.Collections;

public class Sequence {
    public enum ContinueMethod { Overlay }

    final TourGuide[] mSteps;
    final Overlay mOverlay;
    final Pointer mPointer;

    private Sequence(SequenceBuilder builder) {
        mSteps = builder.mSteps.toArray(new TourGuide[0]);
        mOverlay = builder.mOverlay;
        mPointer = builder.mPointer;
    }

    public static class SequenceBuilder {
        private final ArrayList<TourGuide> mSteps = new ArrayList<>();
        private Overlay mOverlay = new Overlay();
        private Pointer mPointer;

        public SequenceBuilder add(TourGuide... steps) {
            Collections.addAll(mSteps, steps);
            return this;
        }

        public SequenceBuilder setDefaultOverlay(Overlay overlay) {
            mOverlay = overlay;
            return this;
        }

        public SequenceBuilder setDefaultPointer(Pointer pointer) {
            mPointer = pointer;
            return this;
        }

        public SequenceBuilder setContinueMethod(ContinueMethod method) {
            // Ignored here; a tap on the overlay always advances, as the library does only for
            // Overlay.
            return this;
        }

        public Sequence build() {
            return new Sequence(this);
        }
    }
}
