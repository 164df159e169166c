package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The quest kind that a named value completes (StoredNamedItem), with its reward: its own class, for a fresh game. */
public class QuestNamedValueTest {
   @Test
   public void aNamedValueCompletesTheThirdQuestAndTurningItInPaysTheGold() throws Exception {
      Emulator.newGame();
      MissionManager missions = MissionManager.getInstance();
      // The master gives his quests in turn; doing the first two takes long, so they are marked turned in.
      missions.getMission((short) 0).built = true;
      missions.getMission((short) 1).built = true;
      Task quest = missions.getMission((short) 2);
      QuestTest.talkToTheMaster();
      assertTrue("quest 2 accepted", quest.showing);
      QuestTest.talkToTheMaster();
      assertFalse("not done before the value is set", quest.built);
      // Passing a mini-game in Rừng Trúc sets this value; playing one takes long, so it is set here.
      GameData.setValue("Qua cửa trò chơi", 1);
      int gold = GameData.player.money;
      QuestTest.talkToTheMaster();
      assertTrue("turned in", quest.built);
      assertFalse(quest.showing);
      assertEquals(gold + 2000, GameData.player.money);
   }
}
