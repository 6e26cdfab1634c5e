/*
 * Declares named int identifiers for text appearances, themes and widget styles, so callers pick
 * one by name rather than by its raw number. The class holds no state or logic. Each field is a
 * compile-time constant whose value Java copies into every class that reads it, so editing a
 * number here requires recompiling those callers. Fields are listed in ASCII order of their names,
 * where an uppercase letter sorts before an underscore. The numbers follow a different order, so a
 * field's position in the file says nothing reliable about its value.
 */
package leanback.resources;

/**
 * Groups 124 constants under three name prefixes: TextAppearance, Theme and Widget. No two fields
 * in the class share a value.
 */
public final class LeanbackStyleIds {
    /**
     * The ten Compat notification appearances occupy 2131886650 through 2131886659 with no gaps,
     * and here value order matches declaration order.
     */
    public static final int TextAppearance_Compat_Notification = 2131886650;
    public static final int TextAppearance_Compat_Notification_Info = 2131886651;
    public static final int TextAppearance_Compat_Notification_Info_Media = 2131886652;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131886653;
    public static final int TextAppearance_Compat_Notification_Line2_Media = 2131886654;
    public static final int TextAppearance_Compat_Notification_Media = 2131886655;
    public static final int TextAppearance_Compat_Notification_Time = 2131886656;
    public static final int TextAppearance_Compat_Notification_Time_Media = 2131886657;
    public static final int TextAppearance_Compat_Notification_Title = 2131886658;
    public static final int TextAppearance_Compat_Notification_Title_Media = 2131886659;
    /**
     * TextAppearance_Leanback starts a second run at 2131886671; the numbers between 2131886659
     * and it belong to no field in this class.
     */
    public static final int TextAppearance_Leanback = 2131886671;
    /**
     * Declared second but numbered last in its group: the underscore-extended names take
     * 2131886672 through 2131886693, so LeanbackBase lands at 2131886694, one past
     * TextAppearance_Leanback_Title.
     */
    public static final int TextAppearance_LeanbackBase = 2131886694;
    public static final int TextAppearance_Leanback_DetailsActionButton = 2131886672;
    public static final int TextAppearance_Leanback_DetailsDescriptionBody = 2131886673;
    public static final int TextAppearance_Leanback_DetailsDescriptionSubtitle = 2131886674;
    public static final int TextAppearance_Leanback_DetailsDescriptionTitle = 2131886675;
    public static final int TextAppearance_Leanback_ErrorMessage = 2131886676;
    public static final int TextAppearance_Leanback_Header = 2131886677;
    public static final int TextAppearance_Leanback_Header_Section = 2131886678;
    public static final int TextAppearance_Leanback_ImageCardView = 2131886679;
    public static final int TextAppearance_Leanback_ImageCardView_Content = 2131886680;
    public static final int TextAppearance_Leanback_ImageCardView_Title = 2131886681;
    public static final int TextAppearance_Leanback_PlaybackControlLabel = 2131886682;
    public static final int TextAppearance_Leanback_PlaybackControlsTime = 2131886683;
    public static final int TextAppearance_Leanback_PlaybackMediaItemDuration = 2131886684;
    public static final int TextAppearance_Leanback_PlaybackMediaItemName = 2131886685;
    public static final int TextAppearance_Leanback_PlaybackMediaItemNumber = 2131886686;
    public static final int TextAppearance_Leanback_PlaybackMediaListHeaderTitle = 2131886687;
    public static final int TextAppearance_Leanback_Row_Header = 2131886688;
    public static final int TextAppearance_Leanback_Row_Header_Description = 2131886689;
    public static final int TextAppearance_Leanback_Row_HoverCardDescription = 2131886690;
    public static final int TextAppearance_Leanback_Row_HoverCardTitle = 2131886691;
    public static final int TextAppearance_Leanback_SearchTextEdit = 2131886692;
    public static final int TextAppearance_Leanback_Title = 2131886693;
    /**
     * Themes span 2131886781 to 2131886791. As with the text appearances, the Base variant of the
     * top name is numbered after all of its underscore-extended relatives.
     */
    public static final int Theme_Leanback = 2131886781;
    public static final int Theme_LeanbackBase = 2131886791;
    public static final int Theme_Leanback_Browse = 2131886782;
    public static final int Theme_Leanback_Details = 2131886783;
    public static final int Theme_Leanback_Details_NoSharedElementTransition = 2131886784;
    public static final int Theme_Leanback_GuidedStep = 2131886785;
    /**
     * Out of value order with its neighbours: GuidedStep_Half is 2131886786 and
     * GuidedStep_HalfBase is 2131886787, so GuidedStepBase follows them at 2131886788 even though
     * it is declared before both.
     */
    public static final int Theme_Leanback_GuidedStepBase = 2131886788;
    public static final int Theme_Leanback_GuidedStep_Half = 2131886786;
    public static final int Theme_Leanback_GuidedStep_HalfBase = 2131886787;
    public static final int Theme_Leanback_Onboarding = 2131886789;
    public static final int Theme_Leanback_VerticalGrid = 2131886790;
    /**
     * The two Compat widget entries sit at 2131887043 and 2131887044, apart from the Leanback
     * widget run that begins at 2131887056.
     */
    public static final int Widget_Compat_NotificationActionContainer = 2131887043;
    public static final int Widget_Compat_NotificationActionText = 2131887044;
    public static final int Widget_Leanback = 2131887056;
    /**
     * Widget_LeanbackBase is 2131887132, one past Widget_Leanback_TitleView at 2131887131, which
     * is the highest value among the Widget_Leanback fields.
     */
    public static final int Widget_LeanbackBase = 2131887132;
    public static final int Widget_Leanback_BaseCardViewStyle = 2131887057;
    public static final int Widget_Leanback_DetailsActionButtonStyle = 2131887058;
    /**
     * Unlike the top-level Base names, this Base variant directly follows its partner:
     * DetailsActionButtonStyle is 2131887058 and DetailsActionButtonStyleBase is 2131887059.
     * OnboardingStartButtonStyle and its Base variant below pair the same way at 2131887101 and
     * 2131887102.
     */
    public static final int Widget_Leanback_DetailsActionButtonStyleBase = 2131887059;
    public static final int Widget_Leanback_DetailsDescriptionBodyStyle = 2131887060;
    public static final int Widget_Leanback_DetailsDescriptionSubtitleStyle = 2131887061;
    public static final int Widget_Leanback_DetailsDescriptionTitleStyle = 2131887062;
    public static final int Widget_Leanback_ErrorMessageStyle = 2131887063;
    public static final int Widget_Leanback_GridItems = 2131887064;
    public static final int Widget_Leanback_GridItems_VerticalGridView = 2131887065;
    public static final int Widget_Leanback_GuidanceBreadcrumbStyle = 2131887066;
    public static final int Widget_Leanback_GuidanceContainerStyle = 2131887067;
    public static final int Widget_Leanback_GuidanceDescriptionStyle = 2131887068;
    public static final int Widget_Leanback_GuidanceIconStyle = 2131887069;
    /**
     * The value 2131887070, between GuidanceIconStyle and GuidanceTitleStyle, is held by no field
     * here, so even inside one name group the numbers cannot be assumed to be gap-free.
     */
    public static final int Widget_Leanback_GuidanceTitleStyle = 2131887071;
    public static final int Widget_Leanback_GuidedActionItemCheckmarkStyle = 2131887072;
    public static final int Widget_Leanback_GuidedActionItemChevronStyle = 2131887073;
    public static final int Widget_Leanback_GuidedActionItemContainerStyle = 2131887074;
    public static final int Widget_Leanback_GuidedActionItemContentStyle = 2131887075;
    public static final int Widget_Leanback_GuidedActionItemDescriptionStyle = 2131887076;
    public static final int Widget_Leanback_GuidedActionItemIconStyle = 2131887077;
    public static final int Widget_Leanback_GuidedActionItemTitleStyle = 2131887078;
    public static final int Widget_Leanback_GuidedActionsContainerStyle = 2131887079;
    public static final int Widget_Leanback_GuidedActionsListStyle = 2131887080;
    public static final int Widget_Leanback_GuidedActionsSelectorStyle = 2131887081;
    public static final int Widget_Leanback_GuidedButtonActionsListStyle = 2131887082;
    public static final int Widget_Leanback_GuidedSubActionsListStyle = 2131887083;
    public static final int Widget_Leanback_Header = 2131887084;
    public static final int Widget_Leanback_Header_Section = 2131887085;
    public static final int Widget_Leanback_Headers = 2131887086;
    public static final int Widget_Leanback_Headers_VerticalGridView = 2131887087;
    public static final int Widget_Leanback_ImageCardView = 2131887088;
    /**
     * ImageCardViewStyle is declared before the ImageCardView_ entries because an uppercase letter
     * sorts before an underscore. Yet its value, 2131887094, comes after theirs, which run from
     * 2131887089 through 2131887093.
     */
    public static final int Widget_Leanback_ImageCardViewStyle = 2131887094;
    public static final int Widget_Leanback_ImageCardView_BadgeStyle = 2131887089;
    public static final int Widget_Leanback_ImageCardView_ContentStyle = 2131887090;
    public static final int Widget_Leanback_ImageCardView_ImageStyle = 2131887091;
    public static final int Widget_Leanback_ImageCardView_InfoAreaStyle = 2131887092;
    public static final int Widget_Leanback_ImageCardView_TitleStyle = 2131887093;
    public static final int Widget_Leanback_OnboardingDescriptionStyle = 2131887095;
    public static final int Widget_Leanback_OnboardingHeaderStyle = 2131887096;
    public static final int Widget_Leanback_OnboardingLogoStyle = 2131887097;
    public static final int Widget_Leanback_OnboardingMainIconStyle = 2131887098;
    public static final int Widget_Leanback_OnboardingNavigatorContainerStyle = 2131887099;
    public static final int Widget_Leanback_OnboardingPageIndicatorStyle = 2131887100;
    public static final int Widget_Leanback_OnboardingStartButtonStyle = 2131887101;
    public static final int Widget_Leanback_OnboardingStartButtonStyleBase = 2131887102;
    public static final int Widget_Leanback_OnboardingTitleStyle = 2131887103;
    public static final int Widget_Leanback_PlaybackControlLabelStyle = 2131887104;
    public static final int Widget_Leanback_PlaybackControlsActionIconsStyle = 2131887105;
    public static final int Widget_Leanback_PlaybackControlsButtonStyle = 2131887106;
    public static final int Widget_Leanback_PlaybackControlsTimeStyle = 2131887107;
    public static final int Widget_Leanback_PlaybackMediaItemDetailsStyle = 2131887108;
    public static final int Widget_Leanback_PlaybackMediaItemDurationStyle = 2131887109;
    public static final int Widget_Leanback_PlaybackMediaItemNameStyle = 2131887110;
    public static final int Widget_Leanback_PlaybackMediaItemNumberStyle = 2131887111;
    public static final int Widget_Leanback_PlaybackMediaItemNumberViewFlipperStyle = 2131887112;
    public static final int Widget_Leanback_PlaybackMediaItemRowStyle = 2131887113;
    public static final int Widget_Leanback_PlaybackMediaItemSeparatorStyle = 2131887114;
    public static final int Widget_Leanback_PlaybackMediaListHeaderStyle = 2131887115;
    public static final int Widget_Leanback_PlaybackMediaListHeaderTitleStyle = 2131887116;
    public static final int Widget_Leanback_PlaybackRow = 2131887117;
    public static final int Widget_Leanback_Row = 2131887118;
    public static final int Widget_Leanback_Row_Header = 2131887119;
    /**
     * Same pattern: Row_HeaderDock is declared before Row_Header_Description but numbered
     * 2131887121, after Row_Header_Description at 2131887120.
     */
    public static final int Widget_Leanback_Row_HeaderDock = 2131887121;
    public static final int Widget_Leanback_Row_Header_Description = 2131887120;
    public static final int Widget_Leanback_Row_HorizontalGridView = 2131887122;
    public static final int Widget_Leanback_Row_HoverCardDescription = 2131887123;
    public static final int Widget_Leanback_Row_HoverCardTitle = 2131887124;
    public static final int Widget_Leanback_Rows = 2131887125;
    public static final int Widget_Leanback_Rows_VerticalGridView = 2131887126;
    public static final int Widget_Leanback_SearchOrbViewStyle = 2131887127;
    public static final int Widget_Leanback_Title = 2131887128;
    /**
     * TitleView is declared ahead of Title_Icon and Title_Text, yet it is numbered 2131887131,
     * after their values of 2131887129 and 2131887130.
     */
    public static final int Widget_Leanback_TitleView = 2131887131;
    public static final int Widget_Leanback_Title_Icon = 2131887129;
    public static final int Widget_Leanback_Title_Text = 2131887130;
    /**
     * Widget_Support_CoordinatorLayout stands alone at 2131887394, 262 above Widget_LeanbackBase,
     * and is the largest value in this class.
     */
    public static final int Widget_Support_CoordinatorLayout = 2131887394;
}
