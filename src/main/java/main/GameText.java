/*
 * Holds the game's fixed Chinese texts as static constants that other classes read by index. Most
 * are arrays that are filled when they are declared, but the sparse dialog table is filled by the
 * static block.
 */
package main;

/**
 * The game's texts: help and about pages, loading tips, stage names, dialog lines by dialog id,
 * story messages and the title/body pages of the detail popup.
 */
final class GameText
{
    static final String aboutText = "游戏关于\n\n一款横版动作角色扮演游戏。\n收集元素，镶嵌宝石，击败怪物，\n闯过四大关卡。\n\n版本 1.0";

    static final String helpText = "游戏帮助\n\n方向键左右或4、6键：移动，连按两次冲刺\n"
            + "方向键上或2键：跳跃\n1、3键：向左、向右跳跃\n方向键下或8键：蹲下，连按两次落下平台\n"
            + "确定键或5键：攻击，命中后再按可连击\n*、#键：使用药水\n7、9键：施放技能\n"
            + "0键：能量满时施放必杀技\n左软键：物品菜单\n右软键：游戏菜单\n\n"
            + "物品菜单：查看状态，镶嵌宝石，使用道具，升级技能，查看任务\n"
            + "商店：与商人对话，可以合成元素、购买和出售物品\n"
            + "存档点：按上键保存进度\n门：站在门前按提示的键进入\n"
            + "击败怪物可以获得水晶、经验和物品";

    static final String[] tips = {
        "攻击命中后再按确定键可以连续攻击。",
        "能量满后按0键可以施放必杀技。",
        "在商店可以用材料合成元素宝石。",
        "镶嵌宝石可以提升角色的属性。"
    };

    static final String[] stageNames = {"迷雾森林", "荒野古道", "熔岩洞窟", "天空之城"};

    /**
     * Indexed by dialog id, so 73 slots make 0-72 valid. Only the ids assigned in the static block
     * have lines; every other slot stays null.
     */
    static final String[][] dialogs = new String[73][];

    static
    {
        dialogs[0] = new String[]{"终于到了迷雾森林。", "听说森林深处有怪物出没，小心前进吧。"};
        dialogs[1] = new String[]{"怪物来了！准备战斗！"};
        dialogs[53] = new String[]{"前方的道路需要开通完整版才能通行。"};
        dialogs[62] = new String[]{"你想了解宝石的用法吗？"};
        dialogs[69] = new String[]{"森林里的怪物越来越多了。"};
        dialogs[70] = new String[]{"商人那里可以买到药水。"};
        dialogs[71] = new String[]{"存档点可以保存你的进度。"};
        dialogs[72] = new String[]{"听说打败怪物会掉落水晶。"};
    }

    static final String[] texts = {
        "按方向键左右移动。",
        "击败所有怪物！",
        "战斗胜利！"
    };

    /**
     * Alternates title and body: entry 2k is the title of popup page k, and entry 2k+1 is its
     * body.
     */
    static final String[] detailTexts = {
        "宝石镶嵌", "在物品菜单中选择宝石孔，把元素宝石镶嵌进去，可以提升攻击、防御、敏捷或幸运。",
        "元素合成", "在商店中用材料合成元素宝石，材料不足时无法合成。"
    };
}
