/**
 * The game's text tables, as plain string arrays.
 *
 * Dialogue texts (storyTexts entries used as dialogue) use MainMIDlet.parseStringTable's form:
 * sections separated by '@' (variants: random talk variants, or for quests give@unfinished@done),
 * pages separated by '$', each page starting with a speaker letter ('A' = speakerNames[0] and
 * iconData[0], 'B' = 1, ...). A '/' inside any text forces a line break.
 */
class GameStrings {
    /** Map names, index = map id (top right of the map, save labels). */
    static String[] locationNames = {"青石村", "卧牛山"};

    /** [0] the About page, [1] the Help page (wrapped at 200 px, '/' breaks lines). */
    static String[] aboutText = {
        "卧牛山传奇/版本 1.0/一个小小的江湖：/两张地图，一位结义兄长，/几只野狼，一头猛虎。/祝你游戏愉快！",
        "操作说明：/方向键或2、4、6、8键移动；/5键或确认键对话、拾取、确认；/左软键打开菜单；/右软键返回或查看任务。/战斗中左右键选择指令，/5键确认，右软键取消。/菜单九项：/状态、装备与药品、任务、/存档、读档、音效、/帮助、关于、退出。"
    };

    /** Skill help text shown in the fight top bar, per hero; the damage and "点血。" are appended. Last entry: the cancel row. */
    static String[][] skillHelp = {
        {"破风剑：剑气破风，伤敌", "回风斩：回身连斩，伤敌", "返回指令菜单。"},
        {"林家枪法：枪出如龙，伤敌", "霸王枪：力贯千钧，伤敌", "返回指令菜单。"}
    };

    /** Skill names in the fight skill menu, per hero (the cancel row is drawn by the code). */
    static String[][] menuItems = {
        {"破风剑", "回风斩"},
        {"林家枪法", "霸王枪"}
    };

    /** Stat point screen: what each of the four stats does. */
    static String[] descriptions = {
        "攻击：影响普通攻击的伤害。",
        "身法：影响行动条增长的速度。",
        "体魄：影响生命值的上限。",
        "内功：影响内力上限和招式的伤害。"
    };

    /** All story texts; the index is named by the tables (see the comments). */
    static String[] storyTexts = {
        // 0 intro, typed out at a new game
        "北宋宣和年间，奸臣当道。/少年杨文谦自幼习武，/听闻结义兄长林冲/落难卧牛山一带，/便辞别家人，/来到山下的青石村打探消息……",
        // 1 村长 after the quest
        "C多谢少侠寻回玉佩！$C卧牛山上常有猛虎出没，/少侠千万小心。",
        // 2 王老伯, two variants
        "D后生，村南田里闹狼，/别往那边去。@D听说后山来了个使枪的好汉，/不知是不是你要找的人。$A多谢老伯指点。",
        // 3 fallback text (setDialog and the unused script rows)
        "H四下一片寂静。",
        // 4 script row 0: the messenger
        "F杨公子！林冲林大哥托我带话，/他就在这院中等你。$A当真？快带我去见他！$F我这就去请他，公子稍候。",
        // 5 script row 2: scrolling text
        "片刻之后，/一位手持长枪的大汉/从院后大步走来，/正是豹子头林冲。/兄弟二人久别重逢，/百感交集……",
        // 6 script row 4
        "B贤弟，多年不见，/武艺可有长进？$A小弟日夜苦练，/只盼能追随大哥左右。$B好！我传你两招剑法。/我先上山探路，遇到强敌/我自会现身相助。",
        // 7 script row 100
        "A林大哥传我的两招剑法，/须得勤加练习才是。",
        // 8 quest 0 title
        "寻回玉佩",
        // 9 quest 0 dialogue: give @ unfinished @ done
        "C少侠请留步。老朽的传家玉佩/前日遗落在村西的花丛中，$C劳烦少侠替老朽找回，/必有重谢。$A老丈放心，包在我身上。"
            + "@C玉佩就落在村子西边的/花丛里，少侠快去吧。"
            + "@C正是老朽的玉佩！/这杆铁枪是老朽年轻时所用，$C就送给少侠，权当谢礼。",
        // 10 quest 0 description
        "村长的传家玉佩遗落在村西的花丛中，找到后交还村长。",
        // 11 quest 1 title
        "随林冲学艺",
        // 12 quest 1 dialogue (quest 1 is given and finished by scripts; never shown)
        "B贤弟，随我来。@B贤弟，莫要耽搁。@B贤弟，好好练习。",
        // 13 quest 1 description
        "林冲答应传授剑法，留意他的指点。",
        // 14 村姑 on 卧牛山, two variants
        "I这山路上有猛虎，/我采完药就赶紧下山。@I过了小桥往北走，/就是猛虎出没的地方了。"
    };

    /** Item names, index = item id (15 items). */
    static String[] itemNames = {
        "木剑", "铁剑", "木枪", "铁枪", "布巾", "布衣", "皮甲", "护腕", "草鞋", "护身符",
        "金创药", "回气丹", "大还丹", "续命散", "玉佩"
    };

    /** Item descriptions, index = item id (the restore amounts are appended by the code). */
    static String[] itemDescriptions = {
        "杨文谦的兵器，攻击+2",
        "精钢打造的长剑，攻击+5，三级可用",
        "林冲的兵器，攻击+2",
        "精铁长枪，攻击+5",
        "包头的布巾",
        "粗布衣衫，体魄+1",
        "硬皮护甲，体魄+3，身法+1",
        "牛皮护腕",
        "草编的鞋子，身法+1",
        "庙里求来的护身符，身法+2，内功+2",
        "常用的伤药",
        "调息内力的丹药",
        "按百分比恢复（%）",
        "按百分比恢复，可救起倒地的同伴（%）",
        "村长的传家玉佩，任务物品"
    };

    /** Speaker names, index = dialogue letter code (A = 0). */
    static String[] speakerNames = {"杨文谦", "林冲", "村长", "王老伯", "掌柜", "信使", "山贼", "旁白", "村姑"};

    /** Skills announced when learnt: [hero][0..1]. */
    static String[][] learnedSkills = {
        {"破风剑", "回风斩"},
        {"林家枪法", "霸王枪"}
    };
}
