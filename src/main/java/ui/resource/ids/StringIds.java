/*
 * Holds fixed int identifiers for string names as public static final fields, with no methods.
 * Inline-initialized fields are compile-time constants, while blank finals get their values from
 * the static block on class initialization. Values ascend with the names.
 */
package ui.resource.ids;

public final class StringIds {

    public static final int abc_action_bar_home_description = 2131689474;

    /**
     * Set to 2131689475 in the static block, filling the slot between the two inline constants
     * around it.
     */
    public static final int abc_action_bar_up_description;

    public static final int abc_action_menu_overflow_description = 2131689476;

    public static final int abc_action_mode_done = 2131689477;

    public static final int abc_activity_chooser_view_see_all = 2131689478;

    public static final int abc_activitychooserview_choose_application = 2131689479;

    public static final int abc_capital_off = 2131689480;

    public static final int abc_capital_on = 2131689481;

    /**
     * Start of ten consecutive blank finals, 2131689482 to 2131689491, all assigned in the static
     * block.
     */
    public static final int abc_menu_alt_shortcut_label;

    public static final int abc_menu_ctrl_shortcut_label;

    public static final int abc_menu_delete_shortcut_label;

    public static final int abc_menu_enter_shortcut_label;

    public static final int abc_menu_function_shortcut_label;

    public static final int abc_menu_meta_shortcut_label;

    public static final int abc_menu_shift_shortcut_label;

    public static final int abc_menu_space_shortcut_label;

    public static final int abc_menu_sym_shortcut_label;

    public static final int abc_prepend_shortcut_label;

    public static final int abc_search_hint = 2131689492;

    public static final int abc_searchview_description_clear = 2131689493;

    public static final int abc_searchview_description_query = 2131689494;

    public static final int abc_searchview_description_search;

    public static final int abc_searchview_description_submit = 2131689496;

    public static final int abc_searchview_description_voice = 2131689497;

    public static final int abc_shareactionprovider_share_with = 2131689498;

    public static final int abc_shareactionprovider_share_with_application = 2131689499;

    public static final int abc_toolbar_collapse_description = 2131689500;

    /**
     * Ids jump from 2131689500 to 2131689692 here and then to 2131689732, so the range ascends but
     * is not contiguous.
     */
    public static final int search_menu_title = 2131689692;

    public static final int status_bar_notification_info_overflow = 2131689732;

    static {
        // Each blank final must be assigned here exactly once. Since these are not constant
        // variables, callers read them at run time and see a changed value without being
        // recompiled.
        abc_action_bar_up_description = 2131689475;
        abc_menu_alt_shortcut_label = 2131689482;
        abc_menu_ctrl_shortcut_label = 2131689483;
        abc_menu_delete_shortcut_label = 2131689484;
        abc_menu_enter_shortcut_label = 2131689485;
        abc_menu_function_shortcut_label = 2131689486;
        abc_menu_meta_shortcut_label = 2131689487;
        abc_menu_shift_shortcut_label = 2131689488;
        abc_menu_space_shortcut_label = 2131689489;
        abc_menu_sym_shortcut_label = 2131689490;
        abc_prepend_shortcut_label = 2131689491;
        abc_searchview_description_search = 2131689495;
    }
}
