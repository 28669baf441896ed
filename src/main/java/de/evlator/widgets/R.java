package de.evlator.widgets;

public final class R {

	private R() {}

    public static final class attr {

		private attr() {}

        public static final int durationHide = 2130969040;
        public static final int pitCollapsible = 2130969592;
        public static final int pitFilterOnFocus = 2130969593;
        public static final int pitFont = 2130969594;
        public static final int pitFontMeasureWithStyle = 2130969595;
        public static final int pitFontStyle = 2130969596;
        public static final int pitFontStylePressed = 2130969597;
        public static final int pitFontStyleSelected = 2130969598;
        public static final int pitHintFocusHide = 2130969599;
        public static final int pitSize = 2130969600;
        public static final int pitTextFadingLength = 2130969601;
        public static final int pitTranslationKey = 2130969602;
        public static final int pitTranslationRes = 2130969603;
        public static final int pitUnderlineBreak = 2130969604;
        public static final int pitUnderlineMargin = 2130969605;
        public static final int pitUnderlineSize = 2130969606;
        public static final int srcCompat = 2130969787;
        public static final int useMatrix = 2130970049;
    }

    public static final class id {

		private id() {}

        public static final int always = 2131361883;
        public static final int never = 2131362424;
        public static final int pit_image = 2131362480;
        public static final int pit_translation = 2131362481;
        public static final int pit_translation_hint = 2131362482;
        public static final int threshold = 2131362708;
	}

	public static final class styleable {

		private styleable() {}

		public static final int[] AutoCompleteTextView = {
				2130969593, 2130969594, 2130969595, 2130969596, 2130969597, 2130969598
		};
		public static final int AutoCompleteTextView_pitFilterOnFocus = 0;
		public static final int AutoCompleteTextView_pitFont = 1;
		public static final int AutoCompleteTextView_pitFontMeasureWithStyle = 2;
		public static final int AutoCompleteTextView_pitFontStyle = 3;
		public static final int AutoCompleteTextView_pitFontStylePressed = 4;
		public static final int AutoCompleteTextView_pitFontStyleSelected = 5;
		public static final int[] Button = {
				16842903, 16843038, 16843375, 2130968975, 2130969171, 2130969594, 2130969595, 2130969596, 2130969597, 2130969598, 2130969602, 2130969603, 2130969604, 2130969605, 2130969606
		};
		public static final int Button_android_adjustViewBounds = 1;
		public static final int Button_android_onClick = 2;
		public static final int Button_android_textStyle = 0;
		public static final int Button_customFont = 3;
		public static final int Button_globalTextScaleAware = 4;
		public static final int Button_pitFont = 5;
		public static final int Button_pitFontMeasureWithStyle = 6;
		public static final int Button_pitFontStyle = 7;
		public static final int Button_pitFontStylePressed = 8;
		public static final int Button_pitFontStyleSelected = 9;
		public static final int Button_pitTranslationKey = 10;
		public static final int Button_pitTranslationRes = 11;
		public static final int Button_pitUnderlineBreak = 12;
		public static final int Button_pitUnderlineMargin = 13;
		public static final int Button_pitUnderlineSize = 14;
		public static final int[] EditText = {
				16842903, 2130968975, 2130969545, 2130969559, 2130969594, 2130969595, 2130969596, 2130969597, 2130969598, 2130969599, 2130969602, 2130969603, 2130969604, 2130969605, 2130969606
		};
		public static final int EditText_android_textStyle = 0;
		public static final int EditText_customFont = 1;
		public static final int EditText_onChanged = 2;
		public static final int EditText_onSubmit = 3;
		public static final int EditText_pitFont = 4;
		public static final int EditText_pitFontMeasureWithStyle = 5;
		public static final int EditText_pitFontStyle = 6;
		public static final int EditText_pitFontStylePressed = 7;
		public static final int EditText_pitFontStyleSelected = 8;
		public static final int EditText_pitHintFocusHide = 9;
		public static final int EditText_pitTranslationKey = 10;
		public static final int EditText_pitTranslationRes = 11;
		public static final int EditText_pitUnderlineBreak = 12;
		public static final int EditText_pitUnderlineMargin = 13;
		public static final int EditText_pitUnderlineSize = 14;
		public static final int[] FadeFrameLayout = {
				16843073, 16843156, 16843160, 2130969040, 2130969748
		};
		public static final int FadeFrameLayout_android_duration = 2;
		public static final int FadeFrameLayout_android_interpolator = 0;
		public static final int FadeFrameLayout_android_visible = 1;
		public static final int FadeFrameLayout_durationHide = 3;
		public static final int FadeFrameLayout_shown = 4;
		public static final int[] PitDrawableStates = {
				16842908, 16842909, 16842910, 16842911, 16842912, 16842913, 16842914, 16842915, 16842916, 16842917, 16842918, 16842919, 16843518, 16843547, 16843623, 16843624, 16843625
		};
		public static final int PitDrawableStates_android_state_accelerated = 13;
		public static final int PitDrawableStates_android_state_activated = 12;
		public static final int PitDrawableStates_android_state_active = 6;
		public static final int PitDrawableStates_android_state_checkable = 3;
		public static final int PitDrawableStates_android_state_checked = 4;
		public static final int PitDrawableStates_android_state_drag_can_accept = 15;
		public static final int PitDrawableStates_android_state_drag_hovered = 16;
		public static final int PitDrawableStates_android_state_enabled = 2;
		public static final int PitDrawableStates_android_state_first = 8;
		public static final int PitDrawableStates_android_state_focused = 0;
		public static final int PitDrawableStates_android_state_hovered = 14;
		public static final int PitDrawableStates_android_state_last = 10;
		public static final int PitDrawableStates_android_state_middle = 9;
		public static final int PitDrawableStates_android_state_pressed = 11;
		public static final int PitDrawableStates_android_state_selected = 5;
		public static final int PitDrawableStates_android_state_single = 7;
		public static final int PitDrawableStates_android_state_window_focused = 1;
		public static final int[] PitFontStyle = {
				2130969596
		};
		public static final int PitFontStyleStateList_pitFontStyle = 0;
		public static final int PitFontStyleStateList_pitFontStylePressed = 1;
		public static final int PitFontStyleStateList_pitFontStyleSelected = 2;
		public static final int[] PitFontStyleStateList = {
				2130969596, 2130969597, 2130969598
		};
		public static final int PitFontStyle_pitFontStyle = 0;
		public static final int[] PitSize = {
				2130969600
		};
		public static final int PitSize_pitSize = 0;
		public static final int[] PitTextHelper = {
				2130969594, 2130969595, 2130969596, 2130969597, 2130969598, 2130969602, 2130969603, 2130969604, 2130969605, 2130969606
		};
		public static final int PitTextHelper_pitFont = 0;
		public static final int PitTextHelper_pitFontMeasureWithStyle = 1;
		public static final int PitTextHelper_pitFontStyle = 2;
		public static final int PitTextHelper_pitFontStylePressed = 3;
		public static final int PitTextHelper_pitFontStyleSelected = 4;
		public static final int PitTextHelper_pitTranslationKey = 5;
		public static final int PitTextHelper_pitTranslationRes = 6;
		public static final int PitTextHelper_pitUnderlineBreak = 7;
		public static final int PitTextHelper_pitUnderlineMargin = 8;
		public static final int PitTextHelper_pitUnderlineSize = 9;
		public static final int[] ScaleFitImageView = {
				16842927, 16843033, 16843037, 16843038, 2130969787, 2130970049
		};
		public static final int ScaleFitImageView_android_adjustViewBounds = 3;
		public static final int ScaleFitImageView_android_gravity = 0;
		public static final int ScaleFitImageView_android_src = 1;
		public static final int ScaleFitImageView_android_scaleType = 2;
		public static final int ScaleFitImageView_srcCompat = 4;
		public static final int ScaleFitImageView_useMatrix = 5;
		public static final int[] TextView = {
				16842901, 16842903, 16842904, 16842927, 16843038, 16843087, 16843288, 16843375, 2130968758, 2130968918, 2130968975, 2130968976, 2130968977, 2130969165, 2130969171, 2130969458, 2130969592, 2130969594, 2130969595, 2130969596, 2130969597, 2130969598, 2130969601, 2130969602, 2130969603, 2130969604, 2130969605, 2130969606, 2130969669, 2130969948, 2130969949, 2130970042
		};
		public static final int TextView_android_adjustViewBounds = 4;
		public static final int TextView_android_gravity = 3;
		public static final int TextView_android_lineSpacingMultiplier = 6;
		public static final int TextView_android_onClick = 7;
		public static final int TextView_android_text = 5;
		public static final int TextView_android_textColor = 2;
		public static final int TextView_android_textSize = 0;
		public static final int TextView_android_textStyle = 1;
		public static final int TextView_caps = 8;
		public static final int TextView_compoundTint = 9;
		public static final int TextView_customFont = 10;
		public static final int TextView_customFontPressed = 11;
		public static final int TextView_customFontSelected = 12;
		public static final int TextView_forceSingleLine = 13;
		public static final int TextView_globalTextScaleAware = 14;
		public static final int TextView_measureSizeWith = 15;
		public static final int TextView_pitCollapsible = 16;
		public static final int TextView_pitFont = 17;
		public static final int TextView_pitFontMeasureWithStyle = 18;
		public static final int TextView_pitFontStyle = 19;
		public static final int TextView_pitFontStylePressed = 20;
		public static final int TextView_pitFontStyleSelected = 21;
		public static final int TextView_pitTextFadingLength = 22;
		public static final int TextView_pitTranslationKey = 23;
		public static final int TextView_pitTranslationRes = 24;
		public static final int TextView_pitUnderlineBreak = 25;
		public static final int TextView_pitUnderlineMargin = 26;
		public static final int TextView_pitUnderlineSize = 27;
		public static final int TextView_relayVisibilityTo = 28;
		public static final int TextView_textStylePressed = 29;
		public static final int TextView_textStyleSelected = 30;
		public static final int TextView_underlined = 31;
	}
}
