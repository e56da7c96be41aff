package tv.wizzard.podcastapp.Views;

/**
 * The episode's comment page (intent data), titled by the comment_title extra.
 */
public class CommentActivity extends WebViewActivity {
}
