/*
 * Keeps the player's progress in static fields and serves it to the rest of the game. This covers
 * the item tables indexed by id 0-25, owned counts, and gem sockets whose gems raise the stats. It
 * also covers experience, which raises level, hp, mp, power and skill points, plus stage and quest
 * progress and the marks for doors and drops. Damage rolls combine these stats with draws from
 * Engine.KeyInput. A save writes a five-byte slot header, the level id, the arrays from
 * savedArrays and then the scalar fields into record 1 of the slot's RecordStore. readSlot reads
 * the same sequence back, so both sides must list the fields in the same order.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

/**
 * The player's progress: stats, crystals, items and gem sockets, skills, quests, stage progress,
 * event counters, opened doors and collected drops, the enemy stats, and the three save slots kept
 * in RecordStores named recordPrefix + slot.
 */
final class ItemStore
{
    /**
     * Slots 0-2 map to the stores save0, save1 and save2, and each store holds its whole save in
     * record 1.
     */
    static final String recordPrefix = "save";

    // 存档栏信息
    static boolean[] slotUsed = new boolean[3];
    /**
     * The slot header fields, filled by readSlot (even when it reads only the header) or by
     * saveToSlot, so a slot list can show the stage and time without loading everything.
     */
    static int[] slotStage = new int[3];
    static int[] slotMonth = new int[3];
    static int[] slotDay = new int[3];
    static int[] slotHour = new int[3];
    static int[] slotMinute = new int[3];

    // Items 0-25. Flag bits 0-1 are the category (0 元素, 1 道具, 2 材料); 4 sold in the shop, 8 not
    // for sale; 0x80, 0x100, 0x200 and 0x400 are gems adding attack, defense, agility or luck.
    private static final String[] names = {"火元素", "水元素", "风元素", "土元素", "烈焰元素", "寒冰元素", "疾风元素", "大地元素",
            "精华", "铁矿石", "魔晶石", "兽骨", "灵草", "火晶砂", "水晶露", "风羽",
            "小生命药水", "小魔法药水", "能量药剂", "经验书", "岩石", "龙鳞", "凤羽", "星辰石", "生命药水", "魔法药水"};
    /**
     * For example, id 8 has flags 10 = 8|2 (a material, not for sale), and id 16 has 5 = 4|1 (a
     * prop sold in the shop). Gem ids 0-7 have zero low bits, so they fall in category 0.
     */
    private static final short[] flags = {0x80, 0x100, 0x200, 0x400, 0x80, 0x100, 0x200, 0x400,
            10, 6, 6, 2, 6, 2, 2, 2, 5, 5, 5, 1, 2, 2, 2, 2, 5, 5};
    /**
     * These are buy prices; sellPrice halves them. For example, id 9 costs 40 and sells for 20.
     */
    private static final short[] prices = {200, 200, 200, 200, 600, 600, 600, 600,
            0, 40, 60, 30, 20, 50, 50, 50, 30, 30, 120, 200, 40, 300, 300, 300, 80, 80};
    private static final String[] descriptions = {"攻击+5", "防御+5", "敏捷+5", "幸运+5", "攻击+12", "防御+12", "敏捷+12", "幸运+12",
            "合成元素的材料，无法出售", "常见的矿石", "蕴含魔力的晶石", "怪物的骨头", "可入药的草", "合成火元素的材料", "合成水元素的材料", "合成风元素的材料",
            "恢复50生命", "恢复30魔法", "恢复50能量", "获得50经验", "合成土元素的材料", "稀有的龙鳞", "稀有的羽毛", "稀有的矿石",
            "恢复一半生命", "恢复一半魔法"};
    // 合成：产物与所需材料（物品，数量，物品，数量）
    private static final short[][] recipes = {{0, 8, 1, 13, 2}, {1, 8, 1, 14, 2}, {2, 8, 1, 15, 2}, {3, 8, 1, 20, 2}};
    private static final String[] taskTexts = {"走出迷雾森林。", "击败森林中的怪物。", "找到商人，购买药水。", "在存档点保存进度。", "镶嵌一颗元素宝石。", "打败守关的首领。"};

    /**
     * The count owned of each item id; it is saved as the first of the savedArrays.
     */
    private static int[] owned = new int[26];
    /**
     * One row of four gem sockets, each holding a gem's item id or -1 when empty.
     */
    static int[][] equipSlots = {{-1, -1, -1, -1}};
    static int crystals;
    private static int level;
    private static int exp;
    private static int hp;
    private static int mp;
    private static int power;
    /**
     * Skill points: two per level gained, spent through spendPoints.
     */
    private static int points;
    private static int[] skillLevels = new int[2];
    private static int[] skillProgress = new int[2];
    // The type-9 aura doubles the player's hits while it lasts.
    private static boolean effectOn;
    // Set when the player's attack lands; Player reads it to chain the next swing.
    static boolean hitFlag;

    // 关卡进度
    static int stageIndex;
    static int difficulty;
    /**
     * The highest difficulty cleared per stage, capped at 2 by storeState.
     */
    static int[] stageModes = new int[4];
    /**
     * 1 marks a locked stage and 0 an open one; storeState opens the next stage.
     */
    static int[] stageLocked = {0, 1, 1, 1};
    /**
     * Saved and restored as 40 raw bytes.
     */
    static byte[] eventCounters = new byte[40];
    static int questId = -1;
    static int[] taskStates = new int[6];
    static int resetTask = -1;
    static int pendingScript = -1;
    static boolean storyDone;
    // Boss fight timer and damage tally; -1 when no fight is on.
    static long bossTimer = -1L;
    static int bossDamage = -1;
    // Opened doors (level*100+door) and collected drops (-(level*100+slot)).
    private static int[] marks = new int[64];
    private static int markCount;

    /**
     * Used on owned, sockets, skills and stage arrays here, and on Mover's entries.
     */
    static void fill(int[] array, int value)
    {
        for (int i = 0; i < array.length; i++) array[i] = value;
    }

    static void setup(Object[] array, Object value)
    {
        for (int i = 0; i < array.length; i++) array[i] = value;
    }

    // 新游戏
    static void reset(boolean newGame)
    {
        // Only 200 crystals and two each of items 24 and 25 differ between a new game and a
        // cleared one.
        fill(owned, 0);
        fill(equipSlots[0], -1);
        crystals = newGame ? 200 : 0;
        owned[24] = owned[25] = newGame ? 2 : 0;
        level = 1;
        exp = 0;
        points = 0;
        fill(skillLevels, 0);
        fill(skillProgress, 0);
        // Level is set first so these read the level-1 maxima: 80+20 = 100 hp and 40+10 = 50 mp.
        hp = playerMaxHp(0);
        mp = playerMaxMp(0);
        power = 0;
        effectOn = false;
        stageIndex = 0;
        difficulty = 0;
        fill(stageModes, 0);
        fill(stageLocked, 1);
        for (int i = 0; i < eventCounters.length; i++) eventCounters[i] = 0;
        questId = -1;
        fill(taskStates, 0);
        pendingScript = -1;
        storyDone = false;
        bossTimer = -1L;
        bossDamage = -1;
        // Zeroing the count is enough, because isMarked only scans the first markCount entries.
        markCount = 0;
    }

    // At the start of every level: the aura ends, and refill restores hp and mp.
    static void prepareLevel(boolean refill)
    {
        hitFlag = false;
        // This also zeroes power, so every level starts with an empty energy bar.
        setEffectEnabled(false);
        if (refill)
        {
            hp = playerMaxHp(0);
            mp = playerMaxMp(0);
        }
    }

    /**
     * A cleared stage opens its next difficulty and the next stage, which becomes the current one.
     */
    static void storeState(int cleared)
    {
        if (cleared <= 0) return;
        // Clearing difficulty 0 records 1, and difficulty 1 records min(2, 2) = 2. A lower clear
        // never lowers a higher mode already recorded.
        stageModes[stageIndex] = Math.min(2, Math.max(stageModes[stageIndex], difficulty + 1));
        // The pre-increment both opens the next stage and makes it current. At stage 3 nothing
        // changes.
        if (stageIndex < 3) stageLocked[++stageIndex] = 0;
    }

    static int questLevel()
    {
        return difficulty;
    }

    static String questText(int id)
    {
        return taskTexts[id];
    }

    // 物品
    static int itemTypeCount()
    {
        return names.length;
    }

    static String itemName(int id)
    {
        // A negative id gives an empty name, so an empty socket's -1 can be passed.
        return id < 0 ? "" : names[id];
    }

    static int itemFlags(int id)
    {
        return id < 0 ? 0 : flags[id];
    }

    static int buyPrice(int id)
    {
        return prices[id];
    }

    static int sellPrice(int id)
    {
        // Flag 8 makes the sell price 0. Id 21 (price 300) sells for 150, while id 8 sells for 0.
        return (flags[id] & 8) != 0 ? 0 : prices[id] / 2;
    }

    // The name alone, or with the text and the price.
    static String itemDescription(int id, int who, boolean withPrice, boolean withText)
    {
        // With both options, id 0 reads "火元素：攻击+5，价格200水晶".
        if (id < 0) return "";
        String s = names[id];
        if (withText) s += "：" + descriptions[id];
        if (withPrice) s += "，价格" + prices[id] + "水晶";
        return s;
    }

    static int itemCount(int id)
    {
        return owned[id];
    }

    static void addItem(int id, int count)
    {
        owned[id] += count;
    }

    static void changeItem(int id, int count, int sign)
    {
        // sign -1 removes count items and +1 adds them; the result never drops below 0.
        owned[id] = Math.max(0, owned[id] + sign * count);
    }

    // The index-th owned item of a category, or -1.
    static short itemAt(int category, int index)
    {
        for (short id = 0; id < names.length; id++)
            if (owned[id] > 0 && (flags[id] & 3) == category && index-- == 0) return id;
        return -1;
    }

    private static int countOf(int category)
    {
        int n = 0;
        for (int id = 0; id < names.length; id++)
            if (owned[id] > 0 && (flags[id] & 3) == category) n++;
        return n;
    }

    static int elementCount()
    {
        return countOf(0);
    }

    static int propCount()
    {
        return countOf(1);
    }

    static int materialCount()
    {
        return countOf(2);
    }

    // 使用道具：成功时消耗一个并返回 true
    static boolean useItem(int who, int id)
    {
        // Only category-1 items are used; anything else returns false and keeps its count.
        if (owned[id] <= 0 || (flags[id] & 3) != 1) return false;
        owned[id]--;
        switch (id)
        {
            case 16: healPlayer(who, 50); break;
            case 17: restorePlayerMp(who, 30); break;
            case 18: addPower(who, 50); break;
            case 19: addExp(50); break;
            case 24: healPlayer(who, playerMaxHp(who) / 2); break;
            // Among the props, only id 25 reaches this branch.
            default: restorePlayerMp(who, playerMaxMp(who) / 2); break;
        }
        return true;
    }

    // A gem from the element list goes into a socket; a gem already there goes back to the bag.
    static void assignItem(int socket, int index)
    {
        int id = itemAt(0, index);
        if (id < 0) return;
        // The old gem goes back to the bag before the new one leaves it, so the counts stay
        // balanced when a socket is refilled.
        if (equipSlots[0][socket] >= 0) addItem(equipSlots[0][socket], 1);
        equipSlots[0][socket] = id;
        changeItem(id, 1, -1);
    }

    // 合成
    static int craftList()
    {
        return recipes.length;
    }

    static int craftResult(int recipe)
    {
        return recipes[recipe][0];
    }

    static String craftName(int recipe)
    {
        return names[recipes[recipe][0]];
    }

    static String craftText(int recipe)
    {
        short[] r = recipes[recipe];
        // For recipe 0 this names item 8 x1 and item 13 x2, followed by the product's description.
        return "合成" + names[r[0]] + "需要：" + names[r[1]] + "x" + r[2] + "，" + names[r[3]] + "x" + r[4] + "。" + descriptions[r[0]];
    }

    static boolean craft(int recipe)
    {
        short[] r = recipes[recipe];
        // Both materials are checked before either is taken, so a failed craft costs nothing.
        if (owned[r[1]] < r[2] || owned[r[3]] < r[4]) return false;
        owned[r[1]] -= r[2];
        owned[r[3]] -= r[4];
        owned[r[0]]++;
        return true;
    }

    // 水晶
    static void addCrystals(int n)
    {
        crystals += n;
    }

    static boolean canAfford(int n)
    {
        return crystals >= n;
    }

    static void spendCrystals(int n)
    {
        crystals -= n;
    }

    // 角色属性
    static int level(int who)
    {
        return level;
    }

    static int experience()
    {
        return exp;
    }

    // Every 50 experience is a level: full hp and mp and two skill points.
    private static void addExp(int n)
    {
        // Each 50 points makes one level, so a large gain can give several. For example, exp 40 +
        // 50 gives one level with 40 left, and 0 + 120 gives two levels with 20 left.
        for (exp += n; exp >= 50; exp -= 50)
        {
            level++;
            points += 2;
            hp = playerMaxHp(0);
            mp = playerMaxMp(0);
        }
    }

    private static int gemBonus(int flag)
    {
        int bonus = 0;
        for (int i = 0; i < 4; i++)
            if (equipSlots[0][i] >= 0 && (flags[equipSlots[0][i]] & flag) != 0) bonus += equipSlots[0][i] < 4 ? 5 : 12;
        return bonus;
    }

    static int attack(int who)
    {
        // At level 1 with no gems this is 13.
        return 10 + level * 3 + gemBonus(0x80);
    }

    static int defense(int who)
    {
        return 5 + level * 2 + gemBonus(0x100);
    }

    static int agility(int who)
    {
        return 5 + level + gemBonus(0x200);
    }

    static int luck(int who)
    {
        return 5 + level + gemBonus(0x400);
    }

    static int playerHp(int who)
    {
        return hp;
    }

    static int playerMaxHp(int who)
    {
        return 80 + level * 20;
    }

    static int playerMp(int who)
    {
        return mp;
    }

    static int playerMaxMp(int who)
    {
        return 40 + level * 10;
    }

    // 能量：满 50 时可以施放必杀技
    static int energy(int who)
    {
        return power;
    }

    static int maxEnergy(int who)
    {
        return 50;
    }

    static void damagePlayer(int who, int n)
    {
        // hp never goes below 0; the callers decide what 0 means.
        hp = Math.max(0, hp - n);
    }

    static void healPlayer(int who, int n)
    {
        hp = Math.min(playerMaxHp(who), hp + n);
    }

    static void restorePlayerMp(int who, int n)
    {
        mp = Math.min(playerMaxMp(who), mp + n);
    }

    static void addPower(int who, int n)
    {
        power = Math.min(maxEnergy(who), power + n);
    }

    static void setEffectLevel(int n)
    {
        // Sets power directly, with no cap at maxEnergy.
        power = n;
    }

    static void setEffectEnabled(boolean on)
    {
        effectOn = on;
        if (!on) power = 0;
    }

    // An attack does its power plus up to half again; a lucky hit doubles, as does the aura.
    static int rollPlayerDamage(int who)
    {
        // With attack 13, the added roll has bound 7. A draw below luck out of 100 doubles the
        // damage, and the aura doubles it once more.
        int damage = attack(who) + Engine.KeyInput.nextInt(attack(who) / 2 + 1);
        if (Engine.KeyInput.nextInt(100) < luck(who)) damage <<= 1;
        return effectOn ? damage << 1 : damage;
    }

    // Damage above this counts as critical.
    static int playerCritLimit(int who)
    {
        // At attack 13 the limit is 19, just as in critBase.
        return attack(who) * 3 / 2;
    }

    // 技能：0 为9键，1 为7键
    static int skillDamage(int who, int skill)
    {
        // At level 0 with attack 13, this is 26 plus a roll with bound 14; each skill level adds
        // one more attack multiple.
        return attack(who) * (2 + skillLevels[skill]) + Engine.KeyInput.nextInt(attack(who) + 1);
    }

    static int critBase(int who)
    {
        return attack(who) * 3 / 2;
    }

    static int skillCritBase(int who, int skill)
    {
        return attack(who) * (1 + skillLevels[skill]);
    }

    private static int skillCost(int skill)
    {
        // Skill 0 costs 20 mp and skill 1 costs 10, matching getUpgradeText.
        return skill == 0 ? 20 : 10;
    }

    static boolean canUse(int who, int skill)
    {
        return mp >= skillCost(skill);
    }

    static void use(int who, int skill)
    {
        // No check here, so callers test canUse first or mp can go negative.
        mp -= skillCost(skill);
    }

    static int getPoints()
    {
        return points;
    }

    static boolean hasPoints(int n)
    {
        return points >= n;
    }

    static void spendPoints(int n)
    {
        // Like use, this has no check; hasPoints guards it.
        points -= n;
    }

    static int getLevel(int who, int skill)
    {
        return skillLevels[skill];
    }

    static int getProgress(int who, int skill)
    {
        return skillProgress[skill];
    }

    static int getProgressMax(int who, int skill)
    {
        // A bar holds 3 points at level 0, 6 at level 1, and so on.
        return 3 * (skillLevels[skill] + 1);
    }

    // Points go into a skill's progress; a full bar raises its level.
    static void upgrade(int who, int skill, int n)
    {
        skillProgress[skill] += n;
        // A full bar resets to 0 without carrying the excess. With progress 2 and n 2 at level 0,
        // the skill reaches level 1 with progress 0.
        if (skillProgress[skill] >= getProgressMax(who, skill))
        {
            skillProgress[skill] = 0;
            skillLevels[skill]++;
        }
    }

    static String getUpgradeText(int who, int skill)
    {
        return (skill == 0 ? "风暴（9键）：全屏攻击，消耗20魔法。" : "花舞（7键）：花瓣飞舞，消耗10魔法。") + "等级越高伤害越大。";
    }

    // 敌人属性：statId 为敌人的 spawnParam，boss 的生命为十倍
    static int enemyMaxHp(int statId, boolean boss)
    {
        // Multiplying before halving keeps odd results whole. statId 0 at difficulty 1 gives
        // 40*3/2 = 60, and a statId 1 boss at difficulty 1 gives 70*10*3/2 = 1050.
        return (40 + statId * 30) * (boss ? 10 : 1) * (2 + difficulty) / 2;
    }

    static int enemyDefense(int statId, boolean boss)
    {
        return statId * 2 + (boss ? 5 : 0);
    }

    static int enemyAttack(Actor enemy)
    {
        // spawnParam 2 at difficulty 1 gives 12+10+3 = 25.
        return 12 + enemy.spawnParam * 5 + difficulty * 3;
    }

    /**
     * A defeated enemy gives experience, sends power and crystal souls to the player and, when its
     * params[1] is set, drops item params[0].
     */
    static void onEnemyDefeated(Actor enemy)
    {
        addExp(5 + enemy.spawnParam * 2);
        int[] box = enemy.updateHitBox(false);
        // Positions carry 8 fractional bits. The souls start at the middle of the hit box, taken
        // as the means of box offsets 0 and 2 and of 1 and 3.
        int x = (enemy.posX >> 8) + (box[0] + box[2]) / 2, y = (enemy.posY >> 8) + (box[1] + box[3]) / 2;
        GameCanvas.flowerHud.spawnSouls(1, x, y, 3, 0);
        GameCanvas.flowerHud.spawnSouls(2, x, y, 2 + enemy.spawnParam, 0);
        if (enemy.params[1] > 0)
        {
            // The returned index is used only when positive; the new actor then carries the item
            // id in spawnParam.
            int drop = enemy.spawnActorAt(enemy.slot, 7, 28, 2, false, 0, box[1] / 2);
            if (drop > 0)
            {
                GameBase.actors[drop].spawnParam = enemy.params[0];
                GameBase.actors[drop].spawnArg = 1;
            }
        }
    }

    // 门与掉落记录
    private static boolean isMarked(int code)
    {
        for (int i = 0; i < markCount; i++)
            if (marks[i] == code) return true;
        return false;
    }

    private static void mark(int code)
    {
        // A duplicate code is ignored, so a door or drop is recorded once.
        if (!isMarked(code) && markCount < marks.length) marks[markCount++] = code;
    }

    static boolean isDoorOpened(int levelId, int door)
    {
        return isMarked(levelId * 100 + door);
    }

    static void setDoorOpened(int levelId, int door)
    {
        mark(levelId * 100 + door);
    }

    static boolean isCollected(int slot)
    {
        // Drops use the current GameBase.levelId and are negated to keep them apart from door
        // codes.
        return isMarked(-(GameBase.levelId * 100 + slot));
    }

    static void markCollected(int slot)
    {
        mark(-(GameBase.levelId * 100 + slot));
    }

    // 存档：栏位信息，然后是全部进度
    static boolean loadSlotInfo(int slot)
    {
        try
        {
            // Opening with create false throws when the slot was never saved, and that exception
            // marks the slot unused.
            readSlot(slot, false);
            return slotUsed[slot] = true;
        }
        catch (Exception e)
        {
            return slotUsed[slot] = false;
        }
    }

    static void loadSlot(int slot)
    {
        try
        {
            readSlot(slot, true);
        }
        catch (Exception e)
        {
            // Fields read before the failure keep their new values.
            System.out.println("LoadSlot:err-" + slot);
        }
    }

    private static void readSlot(int slot, boolean all) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(recordPrefix + slot, false);
        // The record bytes are already copied out, so the store is closed before parsing.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Each header value is read back as a signed byte; stage, month, day, hour and minute all
        // fit.
        slotStage[slot] = in.readByte();
        slotMonth[slot] = in.readByte();
        slotDay[slot] = in.readByte();
        slotHour[slot] = in.readByte();
        slotMinute[slot] = in.readByte();
        if (!all) return;
        GameBase.levelId = in.readShort();
        // savedArrays returns the live arrays, so each readInt lands directly in the game's state.
        // Together they hold 26+4+2+2+4+4+6+64 = 112 ints.
        int[][] numbers = savedArrays();
        for (int i = 0; i < numbers.length; i++)
            for (int j = 0; j < numbers[i].length; j++) numbers[i][j] = in.readInt();
        in.readFully(eventCounters);
        crystals = in.readInt();
        level = in.readInt();
        exp = in.readInt();
        hp = in.readInt();
        mp = in.readInt();
        power = in.readInt();
        points = in.readInt();
        stageIndex = in.readInt();
        difficulty = in.readInt();
        questId = in.readInt();
        pendingScript = in.readInt();
        // The count is restored after the marks array, so the restored entries become visible
        // again.
        markCount = in.readInt();
        storyDone = in.readBoolean();
    }

    private static int[][] savedArrays()
    {
        // One list serves both save and load, so the two stay in step; adding or reordering an
        // array changes the record layout that older saves used.
        return new int[][]{owned, equipSlots[0], skillLevels, skillProgress, stageModes, stageLocked, taskStates, marks};
    }

    static void saveToSlot(int slot)
    {
        try
        {
            Calendar now = Calendar.getInstance();
            slotStage[slot] = stageIndex;
            // Calendar.MONTH counts from 0, so 1 is added to store months 1-12.
            slotMonth[slot] = now.get(Calendar.MONTH) + 1;
            slotDay[slot] = now.get(Calendar.DAY_OF_MONTH);
            slotHour[slot] = now.get(Calendar.HOUR_OF_DAY);
            slotMinute[slot] = now.get(Calendar.MINUTE);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(slotStage[slot]);
            out.writeByte(slotMonth[slot]);
            out.writeByte(slotDay[slot]);
            out.writeByte(slotHour[slot]);
            out.writeByte(slotMinute[slot]);
            out.writeShort(GameBase.levelId);
            int[][] numbers = savedArrays();
            for (int i = 0; i < numbers.length; i++)
                for (int j = 0; j < numbers[i].length; j++) out.writeInt(numbers[i][j]);
            out.write(eventCounters);
            // The order must match the readInt sequence in readSlot, from crystals through
            // markCount.
            int[] values = {crystals, level, exp, hp, mp, power, points, stageIndex, difficulty, questId, pendingScript, markCount};
            for (int i = 0; i < values.length; i++) out.writeInt(values[i]);
            out.writeBoolean(storyDone);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(recordPrefix + slot, true);
            // The first save to a new store adds the record that becomes id 1, and later saves
            // overwrite it.
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            // Reached only after the record is written and closed. On failure the flag keeps its
            // old value, while the slot header arrays already hold the new time.
            slotUsed[slot] = true;
        }
        catch (Exception e)
        {
            System.out.println("SaveSlot:err-" + slot);
        }
    }
}
