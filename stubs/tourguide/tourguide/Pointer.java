/* Stand-in for the TourGuide library's Pointer (not served by any registry): when a sequence has
 * one, a light dot is drawn on the centre of each step's target. */
package tourguide.tourguide;

public class Pointer {
}
