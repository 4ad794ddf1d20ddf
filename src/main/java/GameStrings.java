/**
 * The game's text tables, as plain string arrays.
 */
class GameStrings {
    static String[] locationNames = {"地图一", "地图二"};
    static String[] aboutText = {"关于", "帮助"};
    static String[][] triTable = {{"技能"}, {"技能"}};
    static String[][] menuItems = {{"物品"}, {"物品"}};
    static String[] descriptions = {"状态", "装备", "物品", "任务", "存档", "读档", "音效", "帮助", "返回"};
    static String[] dataNames = {"A文本"};
    static String[] bossNames = {"物品"};
    static String[] skillNames = {"技能"};
    static String[] dialogTexts = {"主角"};
    static String[][] duoTable = {{"技能", "技能"}, {"技能", "技能"}};
}
