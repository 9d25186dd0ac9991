/**
 * Holds the game's fixed data as public static arrays that other code reads by row: menu, help and
 * region texts, map links and rectangles for eight regions, and fifteen-row parallel tables of
 * monster, drop and quest values. Values in some tables index others: mapNeighbors values pick
 * region rows, monsterSkills values pick skillStats rows, and dropTables values pick itemNames
 * entries. The array references are final but their elements can still be written, so any edit
 * must keep the row counts and index ranges noted here in step.
 */
public final class GameData {
    /**
     * Five labels, the same count as pauseMenuLabels.
     */
    public static final String[] menuLabels = { "开始游戏", "\u7ee7\u7eed\u6e38\u620f", "游戏帮助", "\u5173\u4e8e\u6e38\u620f",
            "\u9000\u51fa\u6e38\u620f" };
    /**
     * tipMessages has 15 entries, as do monsterSprites, monsterStats, monsterSkills, dropTables,
     * dropChances and questTargets.
     */
    public static final String[] tipMessages = {
            "\u53bb\u95e8\u5916\u5b8b\u519b\u5175\u8425\u6253\u8d2535\u4e2a\u5b8b\u519b\u5973\u5175\u3002",
            "\u53bb\u95e8\u5916\u5b8b\u519b\u5175\u8425\u6253\u8d25\u5b8b\u519b\u5973\u5148\u950b\u5b98\u3002",
            "\u53bb\u7a3b\u9999\u6751\u6293\u676530\u4e2a\u7537\u58ee\u4e01\u3002",
            "\u53bb\u7a3b\u9999\u6751\u7537\u58ee\u4e01\u8eab\u4e0a\u83b7\u5f979\u5757\u7384\u94c1\u77ff\u77f3\u3002",
            "\u53bb\u7a3b\u9999\u6751\u5e72\u6389\u8def\u9738\u3002",
            "\u53bb\u5251\u95e8\u5173\u5185\u7684\u571f\u532a\u8eab\u4e0a\u6536\u96c615\u628a\u532a\u5200\u3002",
            "\u53bb\u5251\u95e8\u5173\u5185\u964d\u670d\u5973\u532a\u5934\u9886\uff0c\u5f20\u7433\u5fc3\u3002",
            "\u53bb\u5251\u95e8\u5173\u5916\u7684\u91d1\u519b\u58eb\u5175\u8eab\u4e0a\u83b7\u5f97\u7cae\u834930\u62c5\u3002",
            "\u53bb\u5251\u95e8\u5173\u5916\u7684\u6740\u6389\u91d1\u519b\u7684\u7cae\u8349\u5b98\u3002",
            "\u53bb\u5b8b\u91d1\u6218\u573a\u6740\u6389\u91d1\u519b\u5148\u950b\u517599\u4eba\u3002",
            "\u53bb\u5b8b\u91d1\u6218\u573a\u6740\u6389\u91d1\u519b\u5148\u950b\u5b98\uff0c\u53d6\u5f97\u6218\u573a\u7684\u7b2c\u4e00\u5927\u6377\u3002",
            "\u53bb\u91d1\u519b\u5175\u8425\u6740\u6389\u91d1\u519b\u6b63\u89c4\u5175126\u4eba\u3002",
            "\u53bb\u91d1\u519b\u5175\u8425\u6740\u6389\u91d1\u56fd\u731b\u5c06\u201c\u91d1\u5140\u672f\u201d\u3002",
            "\u53bb\u91d1\u519b\u5927\u5e10\u4e2d\u7684\u4e94\u8272\u6559\u5f92\u8eab\u4e0a\u83b7\u5f975\u5757\u4e94\u8272\u6559\u4ee4\u3002",
            "\u53bb\u91d1\u519b\u5927\u5e10\u4fd8\u83b7\u4e94\u8272\u6559\u5802\u4e3b\u3002" };
    /**
     * Eight names, one per row of spriteRects and mapNeighbors.
     */
    public static final String[] regionNames = { "\u8944\u9633\u5e9c", "\u5b8b\u519b\u5175\u8425",
            "\u7a3b\u9999\u6751", "\u5251\u95e8\u5173\u5185", "\u5251\u95e8\u5173\u5916", "\u5b8b\u91d1\u6218\u573a",
            "\u91d1\u519b\u5175\u8425", "\u91d1\u519b\u5927\u5e10" };
    public static final String[] characterNames = { "独孤剑", "杨瑛", "张琳心" };
    /**
     * Row i holds one four-value entry for each neighbour listed in mapNeighbors[i]: row 1 has
     * three entries and three neighbours, while rows 0, 4 and 7 have one each. Every value is a
     * multiple of 16.
     */
    public static final short[][][] spriteRects = { { { 48, 0, 32, 16 } },
            { { 80, 368, 64, 16 }, { 0, 176, 16, 64 }, { 368, 112, 16, 48 } },
            { { 0, 112, 16, 64 }, { 144, 0, 64, 16 } }, { { 368, 112, 16, 80 }, { 0, 16, 16, 64 } },
            { { 368, 32, 16, 48 } }, { { 160, 368, 64, 16 }, { 160, 0, 64, 16 } },
            { { 160, 368, 48, 16 }, { 160, 0, 48, 16 } }, { { 160, 368, 48, 16 } } };
    /**
     * Each link appears in both rows it joins, so rows 0-1-2-5-6-7 form a chain, with 3 branching
     * off row 1 and 4 off row 3; every value is a valid row index from 0 to 7.
     */
    public static final byte[][] mapNeighbors = { { 1 }, { 0, 3, 2 }, { 1, 5 }, { 1, 4 }, { 3 }, { 2, 6 }, { 5, 7 },
            { 6 } };
    /**
     * Fifteen two-byte rows, one per monster row shared with monsterStats, monsterSkills,
     * dropTables, dropChances and questTargets; the first value is 2 or 3 and the second runs from
     * 3 to 8.
     */
    public static final byte[][] monsterSprites = { { 2, 3 }, { 2, 3 }, { 2, 3 }, { 2, 3 }, { 2, 3 }, { 2, 4 }, { 2, 5 },
            { 2, 4 }, { 2, 4 }, { 3, 4 }, { 3, 3 }, { 2, 6 }, { 2, 7 }, { 2, 8 }, { 2, 5 } };
    /**
     * Six shorts per row. Rows 0 to 7 and rows 8 to 14 each rise in the first column (1 to 29,
     * then 6 to 30), and only rows 8 to 14 have a nonzero last column. Those seven rows carry
     * monsterSkills values from 0 to 9, all inside skillStats's ten rows, and rows 8 to 13 pair a
     * dropChances value of 100 with a one-item drop list. Rows 2 and 14 have an empty drop list
     * and a chance of 0.
     */
    public static final short[][] monsterStats = { { 1, 25, 7, 2, 3, 0 }, { 7, 84, 15, 6, 8, 0 },
            { 9, 84, 15, 8, 10, 0 }, { 11, 133, 18, 12, 13, 0 }, { 17, 185, 25, 19, 21, 0 }, { 21, 232, 32, 28, 31, 0 },
            { 26, 288, 42, 40, 42, 0 }, { 29, 337, 75, 57, 59, 0 }, { 6, 200, 20, 4, 6, 1 }, { 10, 210, 19, 10, 11, 3 },
            { 14, 260, 23, 16, 18, 5 }, { 18, 350, 30, 25, 28, 6 }, { 23, 400, 39, 35, 36, 7 },
            { 27, 450, 50, 50, 52, 8 }, { 30, 1222, 80, 80, 82, 10 } };
    /**
     * Fifty rows in five runs of ten; skillStats also has ten rows.
     */
    public static final byte[][] itemStats = { { 3, 2 }, { 5, 3 }, { 7, 4 }, { 10, 5 }, { 13, 6 }, { 16, 7 }, { 20, 8 },
            { 23, 9 }, { 27, 10 }, { 30, 12 }, { 2, 1 }, { 4, 2 }, { 7, 3 }, { 10, 4 }, { 13, 5 }, { 16, 6 }, { 19, 7 },
            { 23, 8 }, { 26, 9 }, { 30, 11 }, { 1, 1 }, { 3, 3 }, { 6, 5 }, { 9, 8 }, { 12, 11 }, { 15, 15 }, { 18, 18 },
            { 22, 21 }, { 25, 23 }, { 29, 28 }, { 2, 6 }, { 4, 10 }, { 6, 16 }, { 9, 20 }, { 12, 28 }, { 15, 30 },
            { 19, 40 }, { 22, 46 }, { 26, 54 }, { 29, 80 }, { 1, 1 }, { 3, 2 }, { 5, 4 }, { 8, 7 }, { 11, 10 }, { 14, 15 },
            { 18, 19 }, { 21, 22 }, { 25, 25 }, { 28, 29 } };
    /**
     * Fifty names; every value in dropTables is below 50 and indexes this array.
     */
    public static final String[] itemNames = { "\u94a2\u5251", "\u9752\u5cf0\u5251", "\u9f99\u6cc9\u5251",
            "\u65a9\u9a6c\u5251", "\u4e4c\u91d1\u5251", "\u9f7f\u94d7", "\u4e03\u5c3a\u5251", "\u4e07\u4ede\u5251",
            "\u7384\u94c1\u5251", "\u7edd\u4e16\u5251", "\u7c97\u5e03\u888d", "\u8f7b\u845b\u886b", "\u7f0e\u888d",
            "\u9038\u4fa0\u88c5", "\u4efb\u4fa0\u670d", "\u6d41\u5f69\u670d", "\u94f6\u4e1d\u888d",
            "\u7d2b\u91d1\u888d", "\u5bd2\u971c\u888d", "\u7edb\u7eb1\u888d", "\u5112\u5dfe", "\u8fdb\u8d24\u51a0",
            "\u8d8a\u7f8e\u51a0", "\u98de\u71d5\u51a0", "\u8c82\u8749\u51a0", "\u7405\u740a\u51a0",
            "\u748e\u73de\u51a0", "\u7d2b\u91d1\u51a0", "\u4e03\u5b9d\u51a0", "\u901a\u5929\u51a0",
            "\u7eff\u86b0\u4f69", "\u4eac\u767d\u4f69", "\u6843\u82b1\u4f69", "\u6885\u82b1\u4f69",
            "\u4e94\u8272\u4f69", "\u9752\u7389\u4f69", "\u78a7\u7389\u4f69", "\u58a8\u7389\u4f69",
            "\u9ec4\u7389\u4f69", "\u7f8a\u8102\u7389", "\u725b\u76ae\u9774", "\u84ba\u9774", "\u4e4c\u76ae\u9774",
            "\u85e4\u841d\u9774", "\u7eef\u7f57\u9774", "\u7eff\u7fe0\u9774", "\u864e\u76ae\u9774",
            "\u7280\u76ae\u9774", "\u9f99\u9e9f\u9774", "\u5929\u8695\u9774" };
    /**
     * Both columns rise strictly from row to row, 2 to 12 and 5 to 57; monster row 14, whose
     * monsterSkills value is 9, selects the last row.
     */
    public static final byte[][] skillStats = { { 2, 5 }, { 3, 9 }, { 4, 13 }, { 5, 17 }, { 6, 23 }, { 7, 29 },
            { 8, 35 }, { 9, 43 }, { 10, 49 }, { 12, 57 } };
    /**
     * The first eight entries are -1, the same rows whose last monsterStats column is 0.
     */
    public static final byte[] monsterSkills = { -1, -1, -1, -1, -1, -1, -1, -1, 0, 2, 4, 5, 6, 7, 9 };
    /**
     * Empty rows drop nothing. Values are bytes, so only the first 128 item names can be listed
     * here.
     */
    public static final byte[][] dropTables = { { 0, 1, 10, 11, 20, 21, 22, 30, 40, 41 }, { 10, 12, 23, 31, 32, 33, 42, 43 },
            new byte[0], { 4, 14, 24, 34, 44 }, { 15, 25, 26, 27, 35, 45, 46 }, { 6, 17, 36, 37, 47 }, { 8, 18, 28, 38, 48 },
            { 9, 29, 39, 49 }, { 2 }, { 13 }, { 5 }, { 16 }, { 7 }, { 19 }, new byte[0] };
    /**
     * Percentages; the byte range caps one at 127.
     */
    public static final byte[] dropChances = { 40, 30, 0, 25, 20, 20, 18, 15, 100, 100, 100, 100, 100, 100, 0 };
    /**
     * Four labels, one fewer than pauseMenuLabels.
     */
    public static final String[] statusMenuLabels = { "物品查看", "装备更换", "人物属性", "\u4efb\u52a1\u8bb0\u5f55" };
    /**
     * Indices 2 and 3 hold the same strings as menuLabels indices 2 and 3.
     */
    public static final String[] pauseMenuLabels = { "返回游戏", "保存游戏", "游戏帮助", "\u5173\u4e8e\u6e38\u620f", "回主菜单" };
    /**
     * Seven pages of exactly six lines; empty strings pad the pages whose text runs short, so
     * every row keeps the same length.
     */
    public static final String[][] helpTexts = {
            { "＝游戏简介＝", "金朝入侵中原，", "武林正派人士纷纷", "以江河社稷为己任", "，投入抗金的战斗", "之中。整天游玩嬉" },
            { "戏的你，也深受恩", "师的嘱托，前往襄", "阳府协助守城宋军", "抗击金国入侵。没", "想到守城将军居然", "是一介女子，事态" },
            { "将如何发展？恩师", "的嘱托能否完成？", "敬请关注《新剑侠", "情缘－沙场初识》", "", "＝操作方法＝" },
            { "左方向键或4键：", "向左移动。", "右方向键或6键：", "向右移动。", "上方向键或2键：", "向上移动。" },
            { "下方向键或8键：", "向下移动。", "5键：", "普通攻击", "7键：", "技能攻击" },
            { "1键：", "吃补血药", "3键：", "吃补魔药", "左软键：", "系统菜单" },
            { "右软键：", "功能菜单", "", "", "", "" } };
    public static final String[] creditLines = { "示例游戏", "工作室", "客服电话：", "000-00000000", "客服邮箱：support@",
            "studio.example" };
    /**
     * Fifteen values, one per row of tipMessages; from index 4 on, each even index holds 1 and
     * each odd index a larger count between 5 and 126.
     */
    public static final short[] questTargets = { 35, 1, 30, 9, 1, 15, 1, 30, 1, 99, 1, 126, 1, 5, 1 };
    public static final int[] questGiverArea = { 48, 176, 64, 48 };
}
