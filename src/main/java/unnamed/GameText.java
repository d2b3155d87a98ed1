/*
 * Holds the game's fixed display texts as string arrays in an interface. A class can read them by
 * simple name by implementing it, or qualify them with GameText. The texts are written as Unicode
 * escapes, which the compiler turns into characters before parsing, so the source stays ASCII
 * whatever encoding it is compiled with. Each array is one shared instance: the fields are final,
 * but an element assigned anywhere changes the text for every reader.
 */
package unnamed;

/**
 * Interface fields are implicitly public, static and final, so the modifiers written on each array
 * change nothing.
 */
public interface GameText {
    /**
     * Twenty-seven entries, indices 0 to 26; several begin with a keypad digit and a slash, such
     * as "2/", "8/", "4/", "6/" and "5/", and one starts with "1/2/3/4".
     */
    public static final String gameIntroLines[] = {
        "\u6E38\u620F\u4ECB\u7ECD",
        "\u9F50\u6218\u8425\u4E4B\u68CB\u724C", "\u4F11\u95F218\u54081:",
        "\u5305\u542B18\u6B3E\u6E38\u620F", "\u4E2D\u56FD\u8C61\u68CB,\u4E94\u5B50\u68CB\uFF0C",
        "\u56F4\u68CB,\u9ED1\u767D\u68CB,\u68AD\u54C8,", "\u68AD\u54C8,\u6597\u5730\u4E3B,",
        "21\u70B9,\u7838\u91D1\u82B1,", "\u62F1\u732A\uFF0C\u4E09\u6253\u4E00,",
        "\u9504\u5927\u5730,\u94BB\u77F3\u8FF7\u60C5,", "\u4E2D\u56FD\u9EBB\u5C06,\u4FC4\u7F57\u65AF\u65B9\u5757\uFF0C",
        "\u6CE1\u6CE1\u9F99,\u8FDE\u8FDE\u770B,", "\u52A8\u7269\u56ED\uFF0C\u94BB\u5730\u5C0F\u5B50",
        "\u64CD\u4F5C\u8BF4\u660E:", "2/\u4E0A\u952E\uFF1A\u5411\u4E0A\u79FB\u52A8",
        "8/\u4E0B\u952E\uFF1A\u5411\u4E0B\u79FB\u52A8", "4/\u5DE6\u952E\uFF1A\u5411\u5DE6\u79FB\u52A8",
        "6/\u53F3\u952E\uFF1A\u5411\u53F3\u79FB\u52A8", "5/\u786E\u8BA4/\u63A5\u542C\u952E\uFF1A\u9009\u4E2D",
        "1/2/3/4\uFF1A", "\u6FC0\u6D3B\u9053\u5177\u680F\u4F7F\u7528\u9053\u5177",
        "7\u952E\u6FC0\u6D3B\u3001\u5173\u95ED\u9053\u5177\u680F", "9\u952E\uFF1A\u53D6\u6D88\u3001\u8FD4\u56DE"
    };
    /**
     * Fourteen entries, indices 0 to 13, kept as separate short strings rather than one text.
     */
    public static final String aboutLines[] = {
        "\u5F00\u53D1\u5546\uFF1A", "\u793A\u4F8B\u6E38\u620F",
        "\u5DE5\u4F5C\u5BA4", "\u4EE3\u7406\u8FD0\u8425\u5546\uFF1A",
        "\u6837\u677F\u8FD0\u8425", "\u4E2D\u5FC3",
        "\u5982\u679C\u6709\u4EC0\u4E48\u5EFA\u8BAE\uFF0C", "\u8BF7\u81F4\u7535\uFF1A",
        "000\uFF0D00000000", "-000", "\u90AE\u7BB1\uFF1A", "service@games.",
        "example", "\u975E\u5E38\u611F\u8C22\u60A8\u7684\u4F7F\u7528"
    };
    /**
     * Three entries, so valid indices are 0 to 2.
     */
    public static final String mainMenuItems[] = {
        "\u9009\u62E9\u6E38\u620F", "\u597D\u53CB\u548C\u7559\u8A00", "\u804A\u5929\u5BA4"
    };
    /**
     * Two entries, indices 0 and 1.
     */
    public static final String fortuneMenuItems[] = {
        "\u4ECA\u65E5\u8FD0\u52BF", "\u5E78\u8FD0\u6307\u6570"
    };
    /**
     * Three entries, indices 0 to 2.
     */
    public static final String helpMenuItems[] = {
        "\u89C4\u5219", "\u64CD\u4F5C", "\u5173\u4E8E"
    };
    /**
     * Two entries, indices 0 and 1.
     */
    public static final String friendTabs[] = {
        "\u597D\u53CB", "\u7559\u8A00"
    };
    /**
     * Three entries, indices 0 to 2.
     */
    public static final String searchModes[] = {
        "\u7CBE\u786E\u67E5\u627E", "\u5728\u7EBF\u67E5\u627E",
        "\u9AD8\u7EA7\u67E5\u627E"
    };
    /**
     * Thirty-two entries, indices 0 to 31.
     */
    public static final String emoticonNames[] = {
        "\u5FAE\u7B11", "\u5F97\u610F", "\u6C57", "\u54ED", "\u65E0\u8BED",
        "\u6050\u6016", "\u7F9E", "\u5410\u820C\u5934", "\u7728\u773C",
        "\u8272", "\u543B", "\u4FBF\u4FBF", "\u70B8\u5F39", "\u82B1",
        "\u5FC3", "\u5FC3\u788E", "\u597D", "\u5DEE", "\u56F0", "\u6025", "\u60CA",
        "\u8C03\u76AE", "\u6C14", "\u9119\u89C6", "\u4E0D\u60C5\u613F",
        "\u59D4\u5C48", "\u732A", "\u526A\u5200", "\u94B1", "\u80DC\u5229", "\u63E1\u624B",
        "\u65F6\u95F4"
    };
    /**
     * Twelve entries, indices 0 to 11; one of them mixes the ASCII letters "MM" and "GG" into the
     * escaped text.
     */
    public static final String quickChatPhrases[] = {
        "\u5927\u5BB6\u597D\uFF0C\u5F88\u9AD8\u5174\u89C1\u5230\u5404\u4F4D\uFF01",
        "\u5FEB\u70B9\u5427\uFF0C\u6211\u7B49\u5230\u82B1\u513F\u53C8\u8C22\u4E86\u3002",
        "\u4F60\u7684\u724C\u6253\u7684\u592A\u597D\u4E86\uFF01",
        "\u6211\u4EEC\u4EA4\u4E2A\u670B\u53CB\u5427\uFF0C\u80FD\u544A\u8BC9\u6211\u4F60\u7684\u8054\u7CFB\u65B9\u5F0F\u5417\uFF1F",
        "\u5404\u4F4D\uFF0C\u771F\u4E0D\u597D\u610F\u601D\uFF0C\u6211\u8981\u79BB\u5F00\u4E00\u4F1A\u513F\u3002",
        "\u53C8\u65AD\u7EBF\u4E86\uFF0C\u7F51\u7EDC\u600E\u4E48\u8FD9\u4E48\u5DEE\uFF01",
        "\u4E0D\u8981\u5435\u4E86\uFF0C\u6709\u4EC0\u4E48\u597D\u5435\u7684\uFF0C\u4E13\u5FC3\u73A9\u6E38\u620F\u5427\uFF01",
        "\u60A8\u662FMM\uFF0C\u8FD8\u662FGG\uFF1F", "\u4E0B\u6B21\u518D\u73A9\u5427\uFF0C\u6211\u8981\u8D70\u4E86\u3002",
        "\u518D\u89C1\uFF0C\u6211\u4F1A\u60F3\u5FF5\u5927\u5BB6\u7684\u3002",
        "\u548C\u60A8\u5408\u4F5C\u771F\u662F\u592A\u6109\u5FEB\u5566\uFF01",
        "\u4E0D\u8981\u8D70\u5F00\uFF0C\u51B3\u6218\u5230\u5929\u4EAE\u3002"
    };
    /**
     * Nine entries, indices 0 to 8; an index outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String networkErrors[] = {
        "\u6307\u5B9A\u7684\u7F51\u7EDC\u8DEF\u5F84\u6CA1\u6709\u627E\u5230", "\u8FDE\u63A5\u4E2D\u65AD",
        "\u8BFB\u53D6\u7684\u6570\u636E\u4E0D\u5B8C\u6574", "\u53D1\u73B0\u65E0\u6CD5\u663E\u793A\u7684\u5B57\u7B26",
        "\u8BFB\u53D6\u7684\u5B57\u7B26\u7F16\u7801\u6709\u8BEF", "\u7F51\u7EDC\u7E41\u5FD9,\u8BF7\u7A0D\u5019\u518D\u8BD5",
        "\u7F51\u7EDC\u4F20\u8F93\u4E2D\u53D1\u751F\u672A\u77E5\u9519\u8BEF", "\u60A8\u53D6\u6D88\u4E86\u7F51\u7EDC\u8FDE\u63A5",
        "\u6536\u5230\u9519\u8BEF\u7684\u54CD\u5E94"
    };
}
