package androidx.navigation.common;

public final class R {

  private R() {}

  public static final class attr {
    /** The Intent's action for the {@link NavDeepLink}. */
    public static int action = 0x7f030002;
    /** The type of the argument. */
    public static int argType = 0x7f03003d;
    public static int destination = 0x7f030184;
    public static int enterAnim = 0x7f0301ba;
    public static int exitAnim = 0x7f0301c5;
    public static int launchSingleTop = 0x7f03027f;
    /** The MIME type of the data parsed by a {@link NavDeepLink}. */
    public static int mimeType = 0x7f030325;
    public static int nullable = 0x7f03036a;
    public static int popEnterAnim = 0x7f030396;
    public static int popExitAnim = 0x7f030397;
    public static int popUpTo = 0x7f030398;
    public static int popUpToInclusive = 0x7f030399;
    public static int popUpToSaveState = 0x7f03039a;
    public static int restoreState = 0x7f0303bc;
    public static int route = 0x7f0303c2;
    public static int startDestination = 0x7f03040f;
    public static int uri = 0x7f0304ed;

    private attr() {}
  }

  public static final class styleable {

    /** NavAction used for defining a navigation graph edge
     */
    public static int[] NavAction = {
      0x010100d0,
      attr.destination,
      attr.enterAnim,
      attr.exitAnim,
      attr.launchSingleTop,
      attr.popEnterAnim,
      attr.popExitAnim,
      attr.popUpTo,
      attr.popUpToInclusive,
      attr.popUpToSaveState,
      attr.restoreState
    };
    public static int NavAction_android_id = 0;
    public static int NavAction_destination = 1;
    public static int NavAction_enterAnim = 2;
    public static int NavAction_exitAnim = 3;
    public static int NavAction_launchSingleTop = 4;
    public static int NavAction_popEnterAnim = 5;
    public static int NavAction_popExitAnim = 6;
    public static int NavAction_popUpTo = 7;
    public static int NavAction_popUpToInclusive = 8;
    /** Whether or not the saved state of the destinations between the current destination and the {@link #NavAction_popUpTo popUpTo}
     * destination should be saved to be restored when popping up
     * to the {@link #NavAction_popUpTo popUpTo} destination.
     */
    public static int NavAction_popUpToSaveState = 9;
    /** Whether or not the saved state should be restored when launching to the {@link #NavAction_destination destination}.
     */
    public static int NavAction_restoreState = 10;

    public static int[] NavArgument = {
      0x01010003, 0x010101ed, attr.argType, attr.nullable
    };
    public static int NavArgument_android_defaultValue = 1;
    public static int NavArgument_android_name = 0;
    public static int NavArgument_argType = 2;
    public static int NavArgument_nullable = 3;

    /** NavDeepLink used to add a direct deep link to a {@link NavDestination}.
     */
    public static int[] NavDeepLink = {
      0x010104ee, attr.action, attr.mimeType, attr.uri
    };
    public static int NavDeepLink_android_autoVerify = 0;
    public static int NavDeepLink_action = 1;
    public static int NavDeepLink_mimeType = 2;
    public static int NavDeepLink_uri = 3;

    /** NavGraphNavigator specific attributes
     */
    public static int[] NavGraphNavigator = {
      attr.startDestination
    };
    public static int NavGraphNavigator_startDestination = 0;

    /** Declares a Navigator class capable of creating a particular NavDestination
     */
    public static int[] Navigator = {
      0x01010001, 0x010100d0, attr.route
    };
    public static int Navigator_android_id = 1;
    public static int Navigator_android_label = 0;
    public static int Navigator_route = 2;

    private styleable() {}
  }
}
