package com.garvitra.sqliteeditor_lite;

public final class R {
    public static final class array {
        public static final int data_types = 2130968576;
    }
    public static final class attr {
        public static final int maxHeight = 2130771968;
    }
    public static final class color {
        public static final int black = 2131034112;
        public static final int blue1 = 2131034121;
        public static final int blue2 = 2131034122;
        public static final int blue3 = 2131034123;
        public static final int brown1 = 2131034114;
        public static final int brown2 = 2131034115;
        public static final int brown3 = 2131034116;
        public static final int green = 2131034119;
        public static final int pink = 2131034120;
        public static final int semiTransparentBlack = 2131034113;
        public static final int transparent = 2131034117;
        public static final int white = 2131034118;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099648;
        public static final int activity_vertical_margin = 2131099649;
    }
    public static final class drawable {
        public static final int add = 2130837504;
        public static final int back = 2130837505;
        public static final int delete = 2130837506;
        public static final int file = 2130837507;
        public static final int folder = 2130837508;
        public static final int ic_launcher = 2130837509;
        public static final int line_horizontal_1 = 2130837510;
        public static final int line_horizontal_2 = 2130837511;
        public static final int line_vertical_1 = 2130837512;
        public static final int line_vertical_2 = 2130837513;
        public static final int next = 2130837514;
        public static final int next_disabled = 2130837515;
        public static final int next_pressed = 2130837516;
        public static final int oval_colored = 2130837517;
        public static final int previous = 2130837518;
        public static final int previous_disabled = 2130837519;
        public static final int previous_pressed = 2130837520;
        public static final int search = 2130837521;
        public static final int search_disabled = 2130837522;
        public static final int search_pressed = 2130837523;
        public static final int selector_next = 2130837524;
        public static final int selector_previous = 2130837525;
        public static final int selector_search = 2130837526;
        public static final int selector_stroke_black_brown = 2130837527;
        public static final int selector_transparent_blue = 2130837528;
        public static final int selector_transparent_stroke_brown = 2130837529;
        public static final int stroke_black = 2130837530;
        public static final int stroke_dbrown = 2130837531;
        public static final int stroke_gray = 2130837532;
    }
    public static final class id {
        public static final int adTextView = 2131165197;
        public static final int addColumnEditTextName = 2131165198;
        public static final int addColumnImageViewNext = 2131165203;
        public static final int addColumnImageViewPrevious = 2131165200;
        public static final int addColumnLinearLayout = 2131165207;
        public static final int addColumnSpinnerTypes = 2131165199;
        public static final int addColumnTextViewAddMore = 2131165205;
        public static final int addColumnTextViewCancel = 2131165204;
        public static final int addColumnTextViewColumnQueueCount = 2131165202;
        public static final int addColumnTextViewCurrentColumn = 2131165201;
        public static final int addColumnTextViewSave = 2131165206;
        public static final int addTableCheckBoxAutoInc = 2131165223;
        public static final int addTableCheckBoxCheck = 2131165228;
        public static final int addTableCheckBoxCompositePrimaryKey = 2131165230;
        public static final int addTableCheckBoxCompositeUnique1 = 2131165231;
        public static final int addTableCheckBoxDefault = 2131165226;
        public static final int addTableCheckBoxNotNull = 2131165225;
        public static final int addTableCheckBoxPkey = 2131165222;
        public static final int addTableCheckBoxUnique = 2131165224;
        public static final int addTableEditTextCheck = 2131165229;
        public static final int addTableEditTextDefaultValue = 2131165227;
        public static final int addTableEditTextName = 2131165219;
        public static final int addTableEditTextTableName = 2131165217;
        public static final int addTableImageViewNext = 2131165235;
        public static final int addTableImageViewPrevious = 2131165232;
        public static final int addTableScrollView = 2131165221;
        public static final int addTableSpinnerTypes = 2131165220;
        public static final int addTableTextViewAddMore = 2131165237;
        public static final int addTableTextViewCancel = 2131165236;
        public static final int addTableTextViewColumnQueueCount = 2131165234;
        public static final int addTableTextViewColumnsTitle = 2131165218;
        public static final int addTableTextViewCurrentColumn = 2131165233;
        public static final int addTableTextViewSave = 2131165238;
        public static final int alertDialogButton1 = 2131165240;
        public static final int alertDialogButton2 = 2131165241;
        public static final int alertDialogTextViewMessage = 2131165239;
        public static final int appDetailsImageViewIcon = 2131165242;
        public static final int appDetailsTextViewAppName = 2131165243;
        public static final int appDetailsTextViewPackageName = 2131165244;
        public static final int attachDatabaseEditText = 2131165195;
        public static final int backupManagerTextViewBackup = 2131165246;
        public static final int columnFieldEditTextField = 2131165249;
        public static final int columnFieldLinearLayoutBlob = 2131165250;
        public static final int columnFieldTextViewColumn = 2131165248;
        public static final int columnFieldTextViewField = 2131165251;
        public static final int commandPromptButtonExecute = 2131165256;
        public static final int commandPromptEditTextCommandBox = 2131165255;
        public static final int commandPromptLinearLayoutResultParent = 2131165253;
        public static final int commandPromptLinearLayoutTextboxParent = 2131165254;
        public static final int commandPromptScrollView = 2131165252;
        public static final int commandResultTextViewCommand = 2131165257;
        public static final int commandResultTextViewResult = 2131165258;
        public static final int copyColumnsListViewDest = 2131165266;
        public static final int copyColumnsListViewSource = 2131165262;
        public static final int copyColumnsSpinnerDestDatabase = 2131165263;
        public static final int copyColumnsSpinnerDestTables = 2131165264;
        public static final int copyColumnsSpinnerSourceDatabase = 2131165259;
        public static final int copyColumnsSpinnerSourceTables = 2131165260;
        public static final int copyColumnsTextViewDestSql = 2131165265;
        public static final int copyColumnsTextViewSourceSql = 2131165261;
        public static final int createFolderEditText = 2131165194;
        public static final int edittextAlertDialogEditText = 2131165267;
        public static final int edittextAlertDialogTextView1 = 2131165268;
        public static final int edittextAlertDialogTextView2 = 2131165269;
        public static final int fileBrowserEditTextName = 2131165277;
        public static final int fileBrowserFrameLayout = 2131165272;
        public static final int fileBrowserLinearLayoutBack = 2131165274;
        public static final int fileBrowserLinearLayoutSaveAsParent = 2131165276;
        public static final int fileBrowserListViewSubfiles = 2131165275;
        public static final int fileBrowserTextViewCancel = 2131165278;
        public static final int fileBrowserTextViewDone = 2131165280;
        public static final int fileBrowserTextViewPath = 2131165273;
        public static final int fileBrowserTextViewSearch = 2131165279;
        public static final int fileImageViewIcon = 2131165270;
        public static final int fileTextViewPath = 2131165271;
        public static final int menuAbout = 2131165324;
        public static final int menuAdd = 2131165333;
        public static final int menuAddColumns = 2131165335;
        public static final int menuAddRows = 2131165334;
        public static final int menuAddTable = 2131165336;
        public static final int menuAttachDatabase = 2131165320;
        public static final int menuBackupDelete = 2131165190;
        public static final int menuBackupManager = 2131165321;
        public static final int menuBackupProperties = 2131165192;
        public static final int menuBackupRestore = 2131165191;
        public static final int menuCancel = 2131165326;
        public static final int menuCommandPrompt = 2131165318;
        public static final int menuCopyColumns = 2131165317;
        public static final int menuCreate = 2131165315;
        public static final int menuDelete = 2131165329;
        public static final int menuDeleteColumn = 2131165331;
        public static final int menuDeleteRow = 2131165330;
        public static final int menuDeleteTable = 2131165332;
        public static final int menuExit = 2131165337;
        public static final int menuGroupCancelSave = 2131165325;
        public static final int menuGroupDeleteAdd = 2131165328;
        public static final int menuGroupMisc = 2131165316;
        public static final int menuHelp = 2131165323;
        public static final int menuLastSearchResult = 2131165314;
        public static final int menuRenameColumn = 2131165188;
        public static final int menuRenameTable = 2131165184;
        public static final int menuSave = 2131165327;
        public static final int menuSearchByApplication = 2131165313;
        public static final int menuSearchByBrowsing = 2131165310;
        public static final int menuSearchDatabase = 2131165309;
        public static final int menuSearchExternalStorage = 2131165312;
        public static final int menuSearchInternalStorage = 2131165311;
        public static final int menuSetVersion = 2131165189;
        public static final int menuTableInfo = 2131165185;
        public static final int menuTableSql = 2131165319;
        public static final int menuUpgrade = 2131165322;
        public static final int popupMenuCopyBlob = 2131165193;
        public static final int searchInProgressCurrentFile = 2131165283;
        public static final int searchInProgressDatabaseCount = 2131165281;
        public static final int searchResulListViewDatabases = 2131165285;
        public static final int searchResultTextViewDatabaseCount = 2131165284;
        public static final int selectModeCheckBoxSelect = 2131165288;
        public static final int selectModeCheckBoxSelectAll = 2131165289;
        public static final int selectModeTextView = 2131165286;
        public static final int selectModeTextViewSelectionCount = 2131165287;
        public static final int selectableColumnName = 2131165186;
        public static final int selectableColumnNumber = 2131165187;
        public static final int settingsCheckBoxBackup = 2131165245;
        public static final int settingsLinearLayoutBackupsParent = 2131165247;
        public static final int tableCheckboxNull = 2131165300;
        public static final int tableEditTextCurrentRow = 2131165303;
        public static final int tableEditTextSearchBox = 2131165299;
        public static final int tableImageViewNext = 2131165306;
        public static final int tableImageViewPrevious = 2131165302;
        public static final int tableImageViewSearch = 2131165301;
        public static final int tableLinearLayout1 = 2131165293;
        public static final int tableLinearLayoutDbVersionParent = 2131165290;
        public static final int tableLinearLayoutNavigator = 2131165298;
        public static final int tableScrollView = 2131165297;
        public static final int tableSpinnerDatabases = 2131165292;
        public static final int tableSpinnerTables = 2131165295;
        public static final int tableTextViewDatabaseVersion = 2131165291;
        public static final int tableTextViewRowCount = 2131165305;
        public static final int tableTextViewSlash = 2131165304;
        public static final int tableTextViewSql = 2131165296;
        public static final int tableTextViewTables = 2131165294;
        public static final int textView1 = 2131165282;
        public static final int uiAdViewParent = 2131165196;
        public static final int uiAddRowImageViewNext = 2131165213;
        public static final int uiAddRowImageViewPrevious = 2131165210;
        public static final int uiAddRowTextViewAddMore = 2131165215;
        public static final int uiAddRowTextViewCancel = 2131165214;
        public static final int uiAddRowTextViewCurrentRow = 2131165211;
        public static final int uiAddRowTextViewRowQueueCount = 2131165212;
        public static final int uiAddRowTextViewSave = 2131165216;
        public static final int uiAddrowLinearLayoutRowParent = 2131165209;
        public static final int uiAddrowTextViewSql = 2131165208;
        public static final int uiRelativeLayoutParent = 2131165307;
        public static final int uiTextViewNoOpenDatabase = 2131165308;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131230720;
    }
    public static final class layout {
        public static final int ad = 2130903040;
        public static final int add_column = 2130903041;
        public static final int add_rows = 2130903042;
        public static final int add_table = 2130903043;
        public static final int alert_dialog = 2130903044;
        public static final int app_details = 2130903045;
        public static final int backup_manager = 2130903046;
        public static final int column_field = 2130903047;
        public static final int command_prompt = 2130903048;
        public static final int command_result = 2130903049;
        public static final int copy_columns = 2130903050;
        public static final int edittext_alert_dialog = 2130903051;
        public static final int file = 2130903052;
        public static final int file_browser = 2130903053;
        public static final int search_in_progress = 2130903054;
        public static final int search_result = 2130903055;
        public static final int select_mode = 2130903056;
        public static final int table = 2130903057;
        public static final int textview_medium = 2130903058;
        public static final int textview_small = 2130903059;
        public static final int ui = 2130903060;
    }
    public static final class menu {
        public static final int menu = 2131427328;
    }
    public static final class string {
        public static final int app_name = 2131296256;
        public static final int app_name_lite = 2131296257;
        public static final int disclaimer = 2131296273;
        public static final int help_add_column = 2131296266;
        public static final int help_add_row = 2131296264;
        public static final int help_add_table = 2131296268;
        public static final int help_copy_columns = 2131296270;
        public static final int help_create = 2131296260;
        public static final int help_delete_column = 2131296267;
        public static final int help_delete_row = 2131296265;
        public static final int help_delete_table = 2131296269;
        public static final int help_open = 2131296259;
        public static final int help_rename_column = 2131296262;
        public static final int help_rename_table = 2131296263;
        public static final int help_tip1 = 2131296271;
        public static final int help_tip2 = 2131296272;
        public static final int help_view_contents = 2131296261;
        public static final int types_prompt = 2131296258;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131361792;
        public static final int AppTheme = 2131361793;
    }
    public static final class styleable {
        public static final int[] CustomScrollView = new int[] { 2130771968 };
        public static final int CustomScrollView_maxHeight = 0;
    }
}
