/*
 * Drives a fixed-rate game loop on its own thread. At construction it fills the static tables in
 * GameTables, GameState and Equipment, plus this screen's MissionData, from binary resources, then
 * hands control to a GameScreen2 instance stored in the static engine field. Each tick either runs
 * the engine, feeding it the key codes that keyPressed and keyReleased park in pendingKey and
 * releasedKey, or, while GameState.storeOpen is set, steps an SMS purchase flow whose current step
 * lives in GameState.screen. Purchase keys act at once on the event thread, while sending happens
 * in updatePurchase on the loop thread. paint sets GameState.graphics only for its own duration,
 * so every drawing helper here must be called from inside paint.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Canvas that owns the game loop thread, loads the static data tables at construction and routes
 * keys either to the engine or to the SMS purchase screens. GameState.storeOpen selects the
 * purchase screens; otherwise the engine handles input and drawing.
 */
public class GameScreen extends FullCanvas implements Runnable {
    GameAppBase app;
    final boolean ready = false;
    boolean exitRequested = false;
    public static GameState engine = null;
    Thread thread = null;
    /**
     * savedTime and elapsedTime carry a clock offset across stops: stopThread records savedTime as
     * now minus elapsedTime, and startThread or showNotify recompute elapsedTime as now minus
     * savedTime.
     */
    private long savedTime;

    private long elapsedTime;
    private long lastTime = -1;
    /**
     * Counts ticks since the last reset. gameTick wraps it after 10000, and the purchase cadence
     * and the loading gate count from its resets.
     */
    public int frameCount;
    MissionData missionData = null;

    EventHandler eventHandler = null;

    GameScreen2 frontEnd = null;

    DialogList dialogs = null;

    private static Random random = new Random();
    /**
     * While false, engine updates and key delivery are suspended. The constructor sets it,
     * hideNotify clears it, and gameTick or handleInput set it again.
     */
    public boolean loaded;
    /**
     * run ticks only while this is true; showNotify and hideNotify set it.
     */
    private boolean visible;
    /**
     * Raw key codes waiting for the next tick, with 0 meaning none. They are written on the event
     * thread and consumed by handleInput on the loop thread.
     */
    int pendingKey;
    int releasedKey;
    /**
     * Flips on every sizeChanged call, so two changes in a row return it to its starting value.
     */
    static boolean sizeFlip;
    /**
     * Both are written only by configureSms.
     */
    public static String smsAddress;
    public static String smsCommand;

    /**
     * Order matters: loadInfoTables must run before loadSkillGroups, because parseSkillGroup sizes
     * its entries from GameTables.infoShorts[10], and missionData must exist before loadMissions
     * fills it.
     */
    protected GameScreen(GameAppBase midlet) {
        this.app = midlet;

        loadInfoTables();

        this.frontEnd = new GameScreen2();

        this.dialogs = new DialogList();

        this.missionData = new MissionData();

        this.eventHandler = new EventHandler();

        loadMissions();

        loadEquipment();

        loadSkillGroups();

        loadSkills();

        // Only the arrays are allocated here, with fixed slot counts; their slots start as null.
        GameState.images = new Image[29];
        GameState.bgImages = new Image[1];
        GameState.panelImages = new Image[3];
        GameState.buttonImages = new Image[9];
        GameState.iconImages = new Image[7];
        GameState.logoImages = new Image[1];

        GameState.textLoader = new TextLoader();
        // 22 slots, matching indices 0 to 21 used by loadTexts.
        GameState.textTables = new int[22][][][];

        loadTexts();

        // The front end receives this screen as its controller before it is published through the
        // static engine field that gameTick, paint and the key handlers read.
        this.frontEnd.setController(this);
        this.frontEnd.changeState((byte)-128, (byte)8);
        engine = this.frontEnd;

        this.loaded = true;
    }

    /**
     * Folds a random int to non-negative and takes it modulo the range size. For example, minimum
     * 2 and maximum 5 give a range of 4, so a raw value of -9 becomes 9, 9 % 4 = 1, and the result
     * is 3.
     */
    public static int randomInt(int minimum, int maximum) {
        int i = random.nextInt();
        if (i < 0) {
            i = -i;
        }
        return i % (maximum + 1 - minimum) + minimum;
    }

    /**
     * Builds the values 1 to size rather than 0 to size-1, then swaps each slot of the first half
     * with a randomly chosen slot. Because only swaps are made, the result always holds each of
     * 1..size exactly once.
     */
    public static int[] randomPermutation(int size) {
        int[] values = new int[size];
        for (int i = 0; i < values.length; i++) {
            values[i] = i + 1;
        }
        for (int i = 0; i < values.length / 2; i++) {
            int value = values[i];
            int other = randomInt(0, values.length - 1);
            values[i] = values[other];
            values[other] = value;
        }
        return values;
    }

    /**
     * Each resource begins with a row count followed by a second short, which only info3 uses. An
     * exception stops loading at that point, and the streams are closed only when all four tables
     * were read.
     */
    private void loadInfoTables() {
        DataInputStream dataInputStream1 = new DataInputStream(getClass()
                .getResourceAsStream("/bin/info1.bin"));
        DataInputStream dataInputStream2 = new DataInputStream(getClass()
                .getResourceAsStream("/bin/info2.bin"));
        DataInputStream dataInputStream3 = new DataInputStream(getClass()
                .getResourceAsStream("/bin/info3.bin"));
        DataInputStream dataInputStream4 = new DataInputStream(getClass()
                .getResourceAsStream("/bin/info4.bin"));
        try {
            GameTables.infoTable = new byte[dataInputStream1.readShort()][5];
            dataInputStream1.readShort();
            int j;
            for (j = 0; j < GameTables.infoTable.length; j++) {
                for (int k = 0; k < GameTables.infoTable[j].length; k++) {
                    // Each value is stored as a short in the file but narrowed to a byte here, so
                    // only its low 8 bits are kept; 300 would become 44.
                    GameTables.infoTable[j][k] = (byte) dataInputStream1
                            .readShort();
                }
            }
            // info2 has two header shorts, neither used, followed by exactly 16 shorts;
            // parseSkillGroup later reads index 10 of them.
            dataInputStream2.readShort();
            dataInputStream2.readShort();
            GameTables.infoShorts = new short[16];
            for (j = 0; j < GameTables.infoShorts.length; j++) {
                GameTables.infoShorts[j] = dataInputStream2.readShort();
            }
            GameTables.skillGroupRows = new short[dataInputStream3.readShort()][][];
            // record size of each row; unused bytes of a row are skipped
            int recordSize = dataInputStream3.readShort();
            for (j = 0; j < GameTables.skillGroupRows.length; j++) {
                GameTables.skillGroupRows[j] = new short[dataInputStream3
                        .readShort()][2];
                for (int k = 0; k < GameTables.skillGroupRows[j].length; k++) {
                    GameTables.skillGroupRows[j][k][0] = dataInputStream3
                            .readShort();
                    GameTables.skillGroupRows[j][k][1] = dataInputStream3
                            .readShort();
                }
                // Rows have a fixed size: a 2-byte entry count plus 4 bytes per entry, with padding
                // after. For example, recordSize 42 with 3 entries skips 42 - 2 - 12 = 28 bytes.
                dataInputStream3.skipBytes(recordSize - 2
                        - GameTables.skillGroupRows[j].length * 4);
            }
            // info4 rows are a fixed 8 shorts each, so no padding is skipped.
            GameTables.equipRows = new short[dataInputStream4.readShort()][8];
            dataInputStream4.readShort();
            for (j = 0; j < GameTables.equipRows.length; j++) {
                for (int k = 0; k < GameTables.equipRows[j].length; k++) {
                    GameTables.equipRows[j][k] = dataInputStream4
                            .readShort();
                }
            }
            dataInputStream1.close();
            dataInputStream2.close();
            dataInputStream3.close();
            dataInputStream4.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each mission record reserves fixed room for up to three entries in each of its lists. The
     * used entries are read and the rest skipped, so the next record starts at a fixed offset. An
     * exception ends the loop, and missions after the failing one stay null.
     */
    private void loadMissions() {
        DataInputStream dataInputStream = new DataInputStream(
                getClass().getResourceAsStream("/bin/mission.bin"));
        try {
            this.missionData.missions = new Mission[dataInputStream.readShort()];
            dataInputStream.readShort();

            for (int i = 0; i < this.missionData.missions.length; i++) {
                this.missionData.missions[i] = new Mission();
                // id, number and order all start as the mission's index in the file.
                this.missionData.missions[i].id = (short) i;
                this.missionData.missions[i].number = (short) i;
                this.missionData.missions[i].order = (short) i;

                this.missionData.missions[i].type = dataInputStream.readByte();
                this.missionData.missions[i].group = dataInputStream.readByte();
                // This short is read only to keep the record aligned.
                dataInputStream.readShort();
                this.missionData.missions[i].autoStart = dataInputStream
                        .readByte();
                // Missions whose autoStart byte is 1 are added by index to
                // GameTables.autoMissions, in file order.
                if (this.missionData.missions[i].autoStart == 1) {
                    GameTables.autoMissions.addElement(new Integer(i));
                }
                this.missionData.missions[i].ruleCount = dataInputStream
                        .readByte();
                // A negative count is clamped to 0, so no entries are read and all three slots are
                // skipped.
                if (this.missionData.missions[i].ruleCount < 0) {
                    this.missionData.missions[i].ruleCount = 0;
                }
                this.missionData.missions[i].rules = new short[this.missionData.missions[i].ruleCount][6];
                // A rule is one byte plus five shorts, 11 bytes in all, which is the slot size the
                // skip below uses.
                for (int j = 0; j < this.missionData.missions[i].rules.length; j++) {
                    this.missionData.missions[i].rules[j][0] = dataInputStream
                            .readByte();
                    for (int k = 1; k < 6; k++) {
                        this.missionData.missions[i].rules[j][k] = dataInputStream
                                .readShort();
                    }
                }
                // each record reserves room for three entries
                dataInputStream
                        .skipBytes((3 - this.missionData.missions[i].ruleCount) * 11);
                // value1 follows the three reserved rule slots; for ruleCount 1, two unused slots
                // of 22 bytes were skipped to reach it.
                this.missionData.missions[i].value1 = dataInputStream
                        .readShort();
                this.missionData.missions[i].value2 = dataInputStream
                        .readShort();
                this.missionData.missions[i].flag1 = dataInputStream.readByte();
                this.missionData.missions[i].value3 = dataInputStream
                        .readShort();
                this.missionData.missions[i].flag2 = dataInputStream.readByte();
                this.missionData.missions[i].level = dataInputStream.readByte();
                this.missionData.missions[i].stage = dataInputStream.readByte();
                this.missionData.missions[i].actionCount = dataInputStream
                        .readByte();
                if (this.missionData.missions[i].actionCount < 0) {
                    this.missionData.missions[i].actionCount = 0;
                }
                this.missionData.missions[i].actions = new short[this.missionData.missions[i].actionCount][3];
                // An action is two shorts and a one-byte third value, 5 bytes, so each unused
                // action slot takes 5 bytes.
                for (int j = 0; j < this.missionData.missions[i].actions.length; j++) {
                    for (int k = 0; k < 2; k++) {
                        this.missionData.missions[i].actions[j][k] = dataInputStream
                                .readShort();
                    }
                    this.missionData.missions[i].actions[j][2] = dataInputStream
                            .readByte();
                }
                dataInputStream
                        .skipBytes((3 - this.missionData.missions[i].actionCount) * 5);
                // Extra actions exist only for stage above 1, and their count reuses actionCount.
                // Each is a byte and two shorts, again 5 bytes; otherwise the 15 bytes of three
                // empty slots are skipped.
                if (this.missionData.missions[i].stage > 1) {
                    this.missionData.missions[i].extraActions = new short[this.missionData.missions[i].actionCount][3];
                    for (int j = 0; j < this.missionData.missions[i].extraActions.length; j++) {
                        this.missionData.missions[i].extraActions[j][0] = dataInputStream
                                .readByte();
                        for (int k = 1; k < 3; k++)
                            this.missionData.missions[i].extraActions[j][k] = dataInputStream
                                    .readShort();
                    }
                    dataInputStream
                            .skipBytes((3 - this.missionData.missions[i].actionCount) * 5);
                } else {
                    dataInputStream.skipBytes(15);
                }
                this.missionData.missions[i].conditionCount = dataInputStream
                        .readByte();
                if (this.missionData.missions[i].conditionCount < 0) {
                    this.missionData.missions[i].conditionCount = 0;
                }
                this.missionData.missions[i].conditions = new short[this.missionData.missions[i].conditionCount][2];
                // A condition is two shorts, so each unused condition slot takes 4 bytes.
                for (int j = 0; j < this.missionData.missions[i].conditions.length; j++) {
                    for (int k = 0; k < 2; k++) {
                        this.missionData.missions[i].conditions[j][k] = dataInputStream
                                .readShort();
                    }
                }
                dataInputStream
                        .skipBytes((3 - this.missionData.missions[i].conditionCount) * 4);
                this.missionData.missions[i].itemCount = dataInputStream
                        .readByte();
                if (this.missionData.missions[i].itemCount < 0) {
                    this.missionData.missions[i].itemCount = 0;
                }
                this.missionData.missions[i].items = new short[this.missionData.missions[i].itemCount][4];
                // An item is three shorts and a byte, 7 bytes per slot; for itemCount 2, one
                // 7-byte slot is skipped.
                for (int j = 0; j < this.missionData.missions[i].items.length; j++) {
                    for (int k = 0; k < 3; k++) {
                        this.missionData.missions[i].items[j][k] = dataInputStream
                                .readShort();
                    }
                    this.missionData.missions[i].items[j][3] = dataInputStream
                            .readByte();
                }
                dataInputStream
                        .skipBytes((3 - this.missionData.missions[i].itemCount) * 7);
            }

            dataInputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Equipment is kept as one flat block of count × slotCount bytes; for example, 10 records of
     * 12 bytes give 120 bytes. readFully throws if the resource is shorter, and the error is only
     * printed.
     */
    private void loadEquipment() {
        DataInputStream dataInputStream = new DataInputStream(getClass()
                .getResourceAsStream("/bin/equipment.bin"));
        try {
            short s = dataInputStream.readShort();
            Equipment.slotCount = dataInputStream.readShort();
            Equipment.data = new byte[s * Equipment.slotCount];
            dataInputStream.readFully(Equipment.data, 0, Equipment.data.length);
            dataInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each record is read into a buffer of the header's record size and parsed from there, so
     * bytes a record doesn't use never shift the next record.
     */
    private void loadSkillGroups() {
        DataInputStream dataInputStream = new DataInputStream(getClass()
                .getResourceAsStream("/bin/skillGroup.bin"));
        try {
            short count = dataInputStream.readShort();
            GameTables.skillGroups = new SkillGroup[count];
            byte[] record = new byte[dataInputStream.readShort()];
            for (int i = 0; i < count; i++) {
                dataInputStream.readFully(record);
                GameTables.skillGroups[i] = new SkillGroup();
                parseSkillGroup(record, GameTables.skillGroups[i]);
            }
            dataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs GameTables.infoShorts loaded, because index 10 gives the entry count. A record must
     * hold at least 13 + 8 × that count bytes, for example 45 bytes for 4 entries; otherwise a
     * read throws and loadSkillGroups stops at that group.
     */
    private void parseSkillGroup(byte[] data, SkillGroup group)
            throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        group.id = dataInputStream.readShort();
        group.kind = dataInputStream.readByte();
        group.level = dataInputStream.readByte();
        group.tier = dataInputStream.readByte();
        group.flag = dataInputStream.readByte();
        group.entries = new short[GameTables.infoShorts[10]][4];
        for (int i = 0; i < group.entries.length; i++) {
            for (int j = 0; j < group.entries[i].length; j++) {
                group.entries[i][j] = dataInputStream.readShort();
            }
        }
        group.power = dataInputStream.readShort();
        group.rank = dataInputStream.readByte();
        group.slot = dataInputStream.readByte();
        group.duration = dataInputStream.readShort();
        group.target = dataInputStream.readByte();
        dataInputStream.close();
        byteArrayInputStream.close();
    }

    /**
     * Uses the same fixed-record scheme as loadSkillGroups. Each skill's id is its index in the
     * file rather than a value read from it.
     */
    private void loadSkills() {
        DataInputStream dataInputStream = new DataInputStream(getClass()
                .getResourceAsStream("/bin/skill.bin"));
        try {
            short count = dataInputStream.readShort();
            GameTables.skills = new Skill[count];
            byte[] record = new byte[dataInputStream.readShort()];
            for (int i = 0; i < count; i++) {
                dataInputStream.readFully(record);
                GameTables.skills[i] = new Skill();
                GameTables.skills[i].id = (short) i;
                parseSkill(record, GameTables.skills[i]);
            }

            dataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first 10 bytes of the record. The flag counts as active only when its byte is
     * exactly 1, so 2 or -1 mean inactive.
     */
    private void parseSkill(byte[] data, Skill skill) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        skill.kind = dataInputStream.readByte();
        skill.active = dataInputStream.readByte() == 1;
        skill.value = dataInputStream.readShort();
        skill.type = dataInputStream.readByte();
        skill.power = dataInputStream.readShort();
        skill.range = dataInputStream.readByte();
        skill.cost = dataInputStream.readByte();
        skill.target = dataInputStream.readByte();
        dataInputStream.close();
        byteArrayInputStream.close();
    }

    private void loadTexts() {
        // Slot indices are fixed. Other code reads them by number, for example updatePurchase reads
        // tip entries 26 to 31 from slot 6.
        GameState.textTables[0] = GameState.textLoader.load("/bin/generalName");
        GameState.textTables[1] = GameState.textLoader.load("/bin/monsterName");
        GameState.textTables[2] = GameState.textLoader.load("/bin/skillGroupName");
        GameState.textTables[3] = GameState.textLoader.load("/bin/skillGroupDiscription");
        GameState.textTables[4] = GameState.textLoader.load("/bin/equipmentName");
        GameState.textTables[5] = GameState.textLoader.load("/bin/equipmentDiscription");
        GameState.textTables[6] = GameState.textLoader.load("/bin/tip");
        GameState.textTables[7] = GameState.textLoader.load("/bin/dialogName");
        GameState.textTables[8] = GameState.textLoader.load("/bin/properties");
        GameState.textTables[9] = GameState.textLoader.load("/bin/state");
        GameState.textTables[10] = GameState.textLoader.load("/bin/switch");
        GameState.textTables[11] = GameState.textLoader.load("/bin/missionTitle");
        GameState.textTables[12] = GameState.textLoader.load("/bin/pageMenu");
        GameState.textTables[13] = GameState.textLoader.load("/bin/systemMenu");
        GameState.textTables[14] = GameState.textLoader.load("/bin/music");
        GameState.textTables[15] = GameState.textLoader.load("/bin/about");
        GameState.textTables[16] = GameState.textLoader.load("/bin/help");
        GameState.textTables[17] = GameState.textLoader.load("/bin/over");

        GameState.textTables[18] = GameState.textLoader.load("/bin/missionDiscription");

        GameState.textTables[19] = GameState.textLoader.load("/bin/mapName");

        GameState.textTables[20] = GameState.textLoader.load("/bin/sundry");

        GameState.textTables[21] = GameState.textLoader.load("/bin/sMStore");

        // Runs once at the end of construction, so the collection request follows all resource
        // loading.
        System.gc();
    }

    /**
     * Resumes the clock from savedTime and starts a loop thread only if none is running. sendSms
     * calls this to undo the hideNotify made by sendPurchase.
     */
    protected void showNotify() {
        this.visible = true;
        this.elapsedTime = (System.currentTimeMillis() - this.savedTime);
        // A running thread is reused; this is the case when sendSms calls this from the loop
        // thread itself.
        if (this.thread == null) {
            startThread();
        }
    }

    /**
     * Clearing loaded and frameCount makes the next ticks restart music when the store is open.
     * Otherwise input is held back until frameCount reaches 3.
     */
    protected void hideNotify() {
        this.visible = false;
        // engine.pause runs on every hide, including the one sendPurchase makes before each send.
        engine.pause();
        this.loaded = false;
        this.frameCount = 0;
    }

    /**
     * Starts a new loop thread and makes it the current one. An older thread's run exits once it
     * sees that thread no longer refers to it.
     */
    public void startThread() {
        this.elapsedTime = (System.currentTimeMillis() - this.savedTime);
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Clearing thread is the only stop signal. run checks it at the top of each pass, so the
     * current tick finishes first.
     */
    public void stopThread() {
        this.savedTime = (System.currentTimeMillis() - this.elapsedTime);
        this.thread = null;
    }

    /**
     * Exit is deferred: gameTick checks the flag after its update and draw, then stops the loop
     * and destroys the MIDlet.
     */
    public void requestExit() {
        this.exitRequested = true;
    }

    public void gameTick() {
        if (engine == null) {
            return;
        }
        // In engine mode dirty is raised again after input, and the repaint happens only if it is
        // still set after updateFrame.
        GameState.dirty = true;
        if (GameState.storeOpen) {
            // On screen 1 the purchase step runs every tick; on other screens it runs once every
            // 30 ticks, when frameCount % 30 is 29. After frameCount is reset to 0, that is the
            // 30th tick, about 1.2 s at the 40 ms target rate.
            if ((1 == GameState.screen)
                    || (this.frameCount % 30 == 29)) {
                updatePurchase();
            }
            // Runs once per hide, because loaded stays set afterwards.
            if (!this.loaded) {
                this.loaded = true;
                if (GameState.soundOn) {
                    engine.playMusic(
                            GameState.musicId,
                            GameState.musicLoop);
                }
            }
            repaint();
            serviceRepaints();
        } else {
            handleInput();
            GameState.dirty = true;
            // updateFrame is skipped until loaded is set again, which handleInput does on the
            // first key press after frameCount reaches 3.
            if (this.loaded) {
                engine.updateFrame();
            }
            if (GameState.dirty) {
                repaint();
                serviceRepaints();
            }
        }
        if (this.exitRequested) {
            stopThread();
            this.app.notifyDestroyed();
        }
        this.frameCount += 1;
        // Wrapping to 0 also restarts the 30-tick purchase cadence.
        if (this.frameCount > 10000) {
            this.frameCount = 0;
        }
    }

    /**
     * In store mode keys act immediately on the event thread. Otherwise only the latest press is
     * kept, so two presses within one tick leave only the second.
     */
    protected void keyPressed(int keyCode) {
        if (GameState.storeOpen) {
            handlePurchaseKey(keyCode);
        } else {
            this.pendingKey = keyCode;
        }
    }

    /**
     * Releases are recorded even in store mode, where handleInput doesn't run, so they wait until
     * the store closes.
     */
    protected void keyReleased(int keyCode) {
        this.releasedKey = keyCode;
    }

    private void handleInput() {
        // Mode 51 is handled as a hold mode; every other mode delivers one onKey per press.
        if (GameState.player.state.mode != 51) {
            if (this.pendingKey != 0) {
                GameState.repaintNeeded = true;
                // While loaded is false, the first press after frameCount reaches 3 only restarts
                // music and sets loaded, and it is consumed without reaching the engine. Presses
                // before that stay pending.
                if (!this.loaded) {
                    if (this.frameCount >= 3) {
                        this.loaded = true;
                        if (GameState.soundOn) {
                            engine.playMusic(GameState.playingId, -1);
                        }
                        this.pendingKey = 0;
                    }
                } else {
                    engine.onKey(mapKeyCode(this.pendingKey));
                    this.pendingKey = 0;
                }
            } else if (this.releasedKey != 0) {
                // Reached only on ticks with no pending press, so a release waits behind any
                // press.
                engine.onEvent(mapKeyCode(this.releasedKey));
                this.releasedKey = 0;
            }
        } else {
            if (this.pendingKey != 0) {
                // In hold mode a direction key is passed to onKey on every tick until its release
                // arrives.
                engine.onKey(mapKeyCode(this.pendingKey));
                // direction keys stay pressed until released
                switch (mapKeyCode(this.pendingKey)) {
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                        break;
                    default:
                        this.pendingKey = 0;
                }
            }
            // A release clears both the release and any held direction, which ends the repeat.
            if (this.releasedKey != 0) {
                engine.onEvent(mapKeyCode(this.releasedKey));
                this.releasedKey = 0;
                this.pendingKey = 0;
            }
        }
    }

    // maps device-specific key codes onto the common soft key and direction codes
    private int mapKeyCode(int keyCode) {
        // Codes not listed come back unchanged. For example, 104 becomes -4 and 103 becomes -6,
        // while 50 stays 50; -7 is listed only to keep it as it is.
        switch (keyCode) {
            case 49:
                keyCode = 114;
                break;
            case 51:
                keyCode = 121;
                break;
            case -7:
                keyCode = -7;
                break;
            case -6:
            case -5:
            case 103:
                keyCode = -6;
                break;
            case -4:
            case 104:
                keyCode = -4;
                break;
            case -3:
            case 102:
                keyCode = -3;
                break;
            case -2:
            case 98:
                keyCode = -2;
                break;
            case -1:
            case 116:
                keyCode = -1;
        }
        return keyCode;
    }

    /**
     * Only the flag changes here before the default handling, so two size changes cancel out.
     */
    protected void sizeChanged(int width, int height) {
        sizeFlip = !sizeFlip;
        super.sizeChanged(width, height);
    }


    /**
     * GameState.graphics points at this call's Graphics only until paint returns. drawText,
     * drawPagedText and the render methods read it, so they must run inside paint.
     */
    protected void paint(Graphics graphics) {
        GameState.graphics = graphics;
        if (GameState.storeOpen) {
            renderPurchase();
        } else if (!this.loaded) {
            // The loading screen assumes a 320x240 display.
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            graphics.setColor(16777215);
            graphics.drawString(
                    GameTables.loadingText[0],
                    160,
                    (240 - GameTables.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
        } else {
            engine.drawScreen();
        }
        GameState.graphics = null;
    }

    public void run() {
        Thread current = Thread.currentThread();
        try {
            while (current == this.thread) {
                // Ticks and tickCount advance only while visible.
                if (this.visible) {
                    GameState.tickCount += 1L;
                    long start = System.currentTimeMillis();
                    gameTick();
                    long elapsed = System.currentTimeMillis() - start;
                    // Pacing aims at 40 ms per tick: a 15 ms tick sleeps 25 ms, while a 50 ms tick
                    // still sleeps 10 ms so other threads get time.
                    if (elapsed < 40L) {
                        Thread.sleep(40L - elapsed);
                    } else {
                        Thread.sleep(10L);
                    }
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sets the static SMS address and command, then lets the engine reset its own SMS state.
     */
    public void configureSms() {
        smsAddress = "sms://0";
        smsAddress = "sms://10650000000000";
        smsCommand = "SMS_COMMAND_PLACEHOLDER";
        engine.resetSms();
    }

    /**
     * Receives raw key codes, and only -3, -4, -6 and -7 do anything here. Codes that mapKeyCode
     * would turn into these, such as 104, are ignored in store mode.
     */
    private void handlePurchaseKey(int keyCode) {
        if (keyCode == -3) {
            switch (GameState.screen) {
                case 0:
                case 2:
                    // Left and right page through the text drawn by drawPagedText, wrapping at the
                    // ends. With pageCount 3, left from 0 gives (0 + 3 - 1) % 3 = 2, and right
                    // from 2 gives 0.
                    GameState.selected = ((GameState.selected
                            + GameState.pageCount - 1) % GameState.pageCount);
                    break;
            }
        } else if (keyCode == -4) {
            switch (GameState.screen) {
                case 0:
                case 2:
                    GameState.selected = ((GameState.selected + 1) % GameState.pageCount);
                    break;
            }
        } else if ((keyCode == -6) || (keyCode == -7)) {
            switch (mapKeyCode(keyCode)) {
                case -7:
                    switch (GameState.screen) {
                        // On the info screen -7 leaves the store. Missions 9 and 15 first send
                        // their events, and mission 1 switches to screen 3 with frameCount reset.
                        case 0:
                            switch (GameState.mission) {
                                case 1:
                                    GameState.screen = 3;
                                    this.frameCount = 0;
                                    break;
                                case 9:
                                    this.eventHandler.handleEvent(engine.menuIndex, (byte) 20);
                                    break;
                                case 15:
                                    if (engine.menuId == 27) {
                                        engine.sendEvent(engine.menuIndex, (byte) 27);
                                    } else if (engine.menuId == 42) {
                                        engine.lastEvent = 14;
                                        engine.sendEvent(engine.menuIndex, (byte) 42);
                                    }
                                    break;
                            }
                            GameState.selected = 0;
                            engine.closeStore();
                            break;
                        // On the progress screen -7 asks again through the unpaid dialog, screen
                        // 5.
                        case 2:
                            GameState.selected = 0;
                            GameState.screen = 5;
                            break;
                        case 4:
                            GameState.repaintNeeded = true;
                            engine.closeStore();
                            engine.sendEvent(engine.menuIndex, (byte) 76);
                            break;
                        // The dialog reuses other screens' handlers: -7 acts as -6 on screen 2,
                        // sending the next message or finishing, and -6 acts as -7 on screen 0,
                        // leaving the store.
                        case 5:
                            GameState.screen = 2;
                            handlePurchaseKey(-6);
                            break;
                    }
                    break;
                case -6:
                    switch (GameState.screen) {
                        // -6 on the info screen starts sending, because screen 1 makes the next
                        // gameTick call sendPurchase.
                        case 0:
                            GameState.screen = 1;
                            this.frameCount = 0;
                            GameState.selected = 0;
                            break;
                        case 2:
                            // A positive remaining count sends the next message with paid cleared.
                            // Exactly 0 applies the reward, shows the success screen 4 and resets
                            // this mission's sent count.
                            if (GameTables.remaining[GameState.mission] > 0) {
                                GameState.paid = false;
                                GameState.screen = 1;
                                this.frameCount = 0;
                            } else if (GameTables.remaining[GameState.mission] == 0) {
                                applyItemEffect(GameState.mission);
                                GameState.repaintNeeded = true;
                                GameState.screen = 4;
                                this.frameCount = 0;
                                switch (GameState.mission) {
                                    case 15:
                                        GameState.repaintNeeded = true;
                                        if (engine.menuId == 27) {
                                            engine.sendEvent(engine.menuIndex, (byte) 27);
                                        } else if (engine.menuId == 42) {
                                            engine.sendEvent(engine.menuIndex, (byte) 42);
                                        }
                                        break;
                                }
                                GameTables.counts[GameState.mission] = 0;
                            }
                            GameState.selected = 0;
                            break;
                        case 4:
                            GameState.repaintNeeded = true;
                            engine.closeStore();
                            engine.sendEvent(engine.menuIndex, (byte) 76);
                            break;
                        case 5:
                            GameState.screen = 0;
                            handlePurchaseKey(-7);
                    }
            }
        }
    }

    /**
     * Called from gameTick on the loop thread. Screen 1 triggers the blocking send through
     * sendPurchase.
     */
    private void updatePurchase() {
        GameState.repaintNeeded = true;
        switch (GameState.screen) {
            case 0:
                GameState.repaintNeeded = true;
                break;
            case 1:
                sendPurchase();
                break;
            case 2:
                break;
            // Screen 3 is the failure screen. 30 ticks after it appears, missions 1, 9 and 15 send
            // their follow-up event, and the store closes for every mission.
            case 3:
                switch (GameState.mission) {
                    case 1:
                        engine.sendEvent(engine.menuIndex, (byte) 1);
                        break;
                    case 9:
                        GameState.repaintNeeded = true;
                        this.eventHandler.handleEvent(engine.menuIndex, (byte) 20);
                        break;
                    case 15:
                        GameState.repaintNeeded = true;
                        if (engine.menuId == 27) {
                            engine.sendEvent(engine.menuIndex, (byte) 27);
                        } else if (engine.menuId == 42) {
                            engine.lastEvent = 14;
                            engine.sendEvent(engine.menuIndex, (byte) 42);
                        }
                        break;
                }
                engine.closeStore();
                break;
            // Screen 4 picks the tip pages for the bought item from text slot 6. Mission 1 gets
            // two pages, and a mission with no case keeps the previous tipPages.
            case 4:
                switch (GameState.mission) {
                    case 1:
                        GameState.tipPages = new int[2][][];
                        GameState.tipPages[0] = GameState.textTables[6][26];
                        GameState.tipPages[1] = GameState.textTables[6][31];
                        break;
                    case 2:
                        GameState.tipPages = new int[1][][];
                        GameState.tipPages[0] = GameState.textTables[6][29];
                        break;
                    case 4:
                        GameState.tipPages = new int[1][][];
                        GameState.tipPages[0] = GameState.textTables[6][30];
                        break;
                    case 15:
                        GameState.tipPages = new int[1][][];
                        GameState.tipPages[0] = GameState.textTables[6][27];
                        break;
                    case 17:
                        GameState.tipPages = new int[1][][];
                        GameState.tipPages[0] = GameState.textTables[6][28];
                }
                break;
            case 5:
                engine.pageIndex = 0;
                break;
            case 15:
                GameState.repaintNeeded = true;
                if (engine.menuId == 27) {
                    engine.sendEvent(engine.menuIndex, (byte) 27);
                } else if (engine.menuId == 42) {
                    engine.lastEvent = 14;
                    engine.sendEvent(engine.menuIndex, (byte) 42);
                }
                break;
        }
    }

    /**
     * Grants the reward for the given mission number only while GameState.paid is true. Mission
     * numbers other than 1, 2, 4, 9, 15 and 17 grant nothing.
     */
    private void applyItemEffect(int mission) {
        if (GameState.paid) {
            switch (mission) {
                case 1:
                    engine.addCoins();
                    break;
                case 2:
                    engine.addItem(3);
                    break;
                case 4:
                    engine.addEquip(2);
                    break;
                case 9:
                    engine.addSkill();
                    break;
                case 15:
                    engine.addGold(20000);
                    break;
                case 17:
                    engine.addTool();
                    break;
            }
        }
    }

    /**
     * Each frame it clears the whole 320x240 screen and a framed panel, then draws the current
     * step. Screen 0 shows the item text, 2 the send count, 4 the success notice, 1 and 3 the
     * sending and failure labels, 5 the unpaid dialog and 6 a connecting label.
     */
    private void renderPurchase() {
        GameState.fillArea(true, 11765876, 0, 0, 320, 240);
        engine.drawPanel(3, 3, 314, 234, 2837614);
        switch (GameState.screen) {
            case 0:
                renderPurchaseInfo();
                break;
            case 2:
                renderSentStatus();
                break;
            case 4:
                String[] message = {"您已经成功购买星河2元道具，即将开启星河网精品单机游戏，客服电话:010-55500000。"};
                drawPagedText(message, 0, 16777215, 13, 0,
                        294, 240, Graphics.HCENTER | Graphics.TOP);
                engine.drawSoftKeys();
                break;
            default:
                switch (GameState.screen) {
                    case 6:
                        drawText("联网中...", 16777215, 160,
                                (240 - GameTables.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 1:
                        GameState.drawLabel("短信发送中...",
                                16777215, GameTables.font, 160, 120, 1);
                        break;
                    case 3:
                        GameState.drawLabel("短信发送失败",
                                16777215, GameTables.font, 160, 120, 1);
                        break;
                    case 5:
                        renderUnpaidDialog();
                }
        }
    }

    /**
     * Resets the clip to the full 320x240 screen so that an earlier, smaller clip can't hide the
     * text.
     */
    void drawText(String text, int color, int x, int y, int anchor) {
        GameState.graphics.setFont(GameTables.font);
        GameState.graphics.setColor(color);
        GameState.graphics.setClip(0, 0, 320, 240);
        GameState.graphics.drawString(text, x, y, anchor);
    }

    /**
     * Runs on the loop thread inside sendPurchase and blocks the loop until engine.sendMessage
     * returns. The same address string opens the connection and is set as the message address. Any
     * Throwable, including a connection that is not a MessageConnection, restores paid to
     * GameState.defaultPaid.
     */
    public synchronized void sendSms(String address,
                                     String text) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection
                    .newMessage(MessageConnection.TEXT_MESSAGE);
            message.setAddress(address);
            message.setPayloadText(text);
            engine.sendMessage(connection,
                    message);
        } catch (Throwable e) {
            GameState.paid = GameState.defaultPaid;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
            // The finally block runs whether or not sending threw. It closes the connection, flips
            // smsToggle and restores visibility cleared by sendPurchase.
            GameState.smsToggle = (!GameState.smsToggle);
            if (!this.loaded) {
                showNotify();
            }
        }
    }

    /**
     * Shows the item description only before any message of this purchase was sent; once counts is
     * non-zero it shows the send progress instead. Mission 9 uses the entry 23 places later, index
     * 32, while GameTables.unlocked[1] is false.
     */
    private void renderPurchaseInfo() {
        if (GameTables.counts[GameState.mission] == 0) {
            if ((GameState.mission == 9)
                    && (!GameTables.unlocked[1])) {
                drawPagedText(new String[]{GameState.missionNames[GameState.mission + 23]},
                        GameState.selected, 16777215, 13, 16, 294,
                        240 - GameTables.charWidth - 32, 0);
            } else {
                drawPagedText(new String[]{GameState.missionNames[GameState.mission]},
                        GameState.selected, 16777215, 13, 16, 294,
                        240 - GameTables.charWidth - 32, 0);
            }
            engine.drawSoftKeys();
        } else {
            renderSentStatus();
        }
    }

    /**
     * Builds the progress text from counts and remaining. With counts 1 and remaining 2, it
     * reports 1 sent and 2 still needed, and asks to confirm message 2.
     */
    private void renderSentStatus() {
        String status = "已成功发送" + GameTables.counts[GameState.mission]
                + "条，" + "还需发送"
                + GameTables.remaining[GameState.mission] + "条。"
                + "请点击确认第" + (GameTables.counts[GameState.mission] + 1)
                + "条。";
        drawPagedText(new String[]{status}, GameState.selected, 16777215,
                13, 16, 294, 240 - GameTables.charWidth - 32,
                0);
        engine.drawSoftKeys();
    }

    /**
     * The two labels sit at the bottom corners, the right one starting two character widths left
     * of x = 314. Their meaning comes from how handlePurchaseKey treats -6 and -7 on screen 5.
     */
    private void renderUnpaidDialog() {
        String[] message = {"你还未完成付费，建议您继续付费。"};
        drawPagedText(message, 0, 16777215, 13, 0, 294,
                240, Graphics.HCENTER | Graphics.TOP);
        GameState.drawLabel("退出", 16777215,
                GameTables.font, 6, 240
                        - GameTables.fontHeight - 6, 0);
        GameState.drawLabel("付费", 16777215,
                GameTables.font, 314 - 2
                        * GameTables.charWidth, 240
                        - GameTables.fontHeight - 6, 0);
    }

    private void sendPurchase() {
        GameState.repaintNeeded = true;
        // hideNotify clears visible and loaded before the blocking send, and the finally block in
        // sendSms calls showNotify to restore them.
        hideNotify();
        sendSms(GameState.smsTarget, GameState.smsBody);
        // A failed send shows screen 3, and a sent message with more to go shows screen 2. The
        // last paid message goes straight through screen 2's -6 path, which applies the reward and
        // shows screen 4.
        if ((!GameState.paid)
                || (GameTables.remaining[GameState.mission] != 0)) {
            GameState.screen = (byte) (GameState.paid ? 2
                    : 3);
        } else {
            GameState.screen = 2;
            handlePurchaseKey(-6);
        }
        if (GameState.mission != 9) {
            engine.setPage(0);
        }
        // Resetting frameCount delays the next updatePurchase on screen 2 or 3 by a full 30-tick
        // period.
        this.frameCount = 0;
    }

    // draws the lines of the given page, wrapped to the box width, and a page indicator
    public int drawPagedText(String[] texts, int page, int color, int x, int y, int width,
                             int height, int anchor) {
        // Wraps each string to the box width and draws only the lines of the given page, then sets
        // GameState.pageCount. It always returns 0.
        int start = 0;
        int lineCount = 0;
        // Line height is charWidth + 1, and a page holds one line fewer than fits. For example,
        // charWidth 12 with a 196 px box gives lineHeight 13 and 196 / 13 - 1 = 14 lines, so page 1
        // starts at line 14.
        int lineHeight = GameTables.charWidth + 1;
        int count = texts.length;
        int charsPerLine = width / GameTables.charWidth;
        int linesPerPage = height / lineHeight - 1;
        int firstLine = linesPerPage * page;
        int drawn = 0;
        boolean fits = false;
        // The clip starts as the text box and is widened to the whole screen before each drawn
        // line. Once any line is drawn, later drawing, including the page marker, uses the
        // full-screen clip.
        GameState.graphics.setClip(x, y, width, height);
        GameState.graphics.setColor(color);
        GameState.graphics.setFont(GameTables.font);
        // A single string drawn centred at the top that fits on one page is centred vertically on
        // a 240 px screen and horizontally at x = 160.
        if ((count == 1) && (anchor == (Graphics.HCENTER | Graphics.TOP))) {
            int lines = 0;
            // For example, 30 characters with 22 per line give lines = 1, so with lineHeight 13, y
            // becomes (240 - 13) / 2 = 113.
            if (texts[0].length() / charsPerLine < linesPerPage) {
                lines = texts[0].length() / charsPerLine;
                y = (240 - lineHeight * lines) / 2;
                x = 160;
            }
        }
        for (int index = 0; index < count; index++) {
            int length = texts[index].length();
            for (start = 0; length > start;) {
                // For example, with width 294 and charWidth 12, a candidate measuring 270 px grows
                // by one character and one of 300 px shrinks by one. One of 285 px is accepted
                // because it lies between 282 and 294, and the last line of a string is accepted
                // at any width.
                int chars = Math.min(length - start, charsPerLine);
                // grow or shrink the line until it fills the width
                while (!fits) {
                    int lineWidth = GameTables.font.substringWidth(texts[index], start,
                            chars);
                    if (lineWidth > width) {
                        chars--;
                        continue;
                    }
                    if ((lineWidth <= width)
                            && (lineWidth >= width - GameTables.charWidth)) {
                        fits = true;
                    }else if (start + chars == length) {
                        fits = true;
                    }else {
                        chars++;
                    }
                }
                // Lines before the page's first line are still measured so that the count stays
                // right, but only up to linesPerPage lines are drawn.
                if ((lineCount - firstLine >= 0) && (drawn < linesPerPage)) {
                    GameState.graphics.setClip(0, 0, 320, 240);
                    GameState.graphics.drawSubstring(texts[index], start,
                            chars, x, y + drawn * lineHeight, anchor);
                    drawn++;
                }
                lineCount++;
                // start advances by the accepted length, so each character lands on exactly one
                // line.
                start += chars;
                fits = false;
            }
        }
        // For example, 20 lines with 14 lines per page give 19 / 14 + 1 = 2 pages, and 14 lines
        // give 1. The marker "<n/total>" is drawn only when there is more than one page.
        GameState.pageCount = ((lineCount - 1) / linesPerPage + 1);
        if (GameState.pageCount > 1) {
            GameState.graphics
                    .drawString("<" + (page + 1) + "/" + GameState.pageCount
                                    + ">", x + width / 2, y + height - lineHeight,
                            Graphics.HCENTER | Graphics.TOP);
        }
        return 0;
    }
}
