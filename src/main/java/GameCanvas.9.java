import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas implements Runnable
{
  String[][] textGroups;
  boolean gameOver;
  Sprite actroPlayer;
  String[] saveSlotLabels;
  int saveSlotCount = 4;
  int textOffset;
  int tipTimer;
  int stepSize = 8;
  int mode;
  Actor targetActor;
  int previousIndex;
  int listStart;
  int[] skillMax;
  figureTemplate[] partyMembers;
  figureTemplate[] teamMembers;
  int subCursor;
  int targetIndex;
  int selectionIndex;
  figureTemplate actor1;
  figureTemplate actor2;
  int[] statTable;
  int statFlag;
  int statButtonTimer;
  int shakeTime;
  int itemIndex;
  int subMenuIndex;
  int listCursor;
  int nextScreen;
  boolean inProgress;
  int transitionFrame = 0;
  int scrollX;
  int scrollY;
  int scrollTargetX;
  int scrollTargetY;
  int state;
  short[][] action;
  int nextState = -1;
  int shownChars;
  String currentText;
  boolean pendingMenuSelection;
  int itemFrame;
  int maxWidth;
  String[][] brotherXXX;
  String[][] allStrings;
  short[][][] skillData;
  int actorLevelUp;
  int partnerLevelUp;
  boolean battleActive;
  int activeFighter;
  boolean isLoading;
  int saveSlot;
  String[] labels;
  String[][] infoPages;
  int scrollSpeed;
  boolean isPickingTarget;
  int[] figureLevels;
  int menuX;
  int itemReturnScreen;
  int menuReturnScreen;
  int[] loadData;
  String[] messages;
  String[] menuText;
  String[] subMenuOptions;
  short[][] tileData;
  short[][] itemData;
  int textPage;
  int dialogIndex;
  String[] dialogText;
  int textY;
  int charIndex;
  Actor actor;
  Actor partnerActor;
  int goalX;
  int goalY;
  int trigger;
  int frameCount;
  int[] updateLevels;
  int[] updateSkills;
  int[] updatePhysical;
  int[] updateMagic;
  int[] freePoints;
  short[][] inventoryItems;
  MapData map;
  Image offscreen;
  int count;
  boolean firstTime;
  String[][] currentLines;
  int menuIndex;
  int activeTab;
  boolean stateFlag;
  boolean active;
  static Font font;
  Random random;
  final int boardWidth;
  final int actorType;
  final int animSpeed;
  int screenState;
  int previousScene;
  final int screenWidth;
  private int autoScroll;
  public static int check0 = 19475;
  public static int check1 = 64562;
  public static int check2 = 42297;
  public static int check5 = 40866;
  public static int check6 = 47551;
  public static int check7 = 3072;

  void handleMenuKey(int paramInt)
  {
    // input is ignored unless the integrity key matches the shared table
    if (check2 != CheckTable.keys[2])
      return;
    switch (paramInt)
    {
    case -7:
      if (!gameOver)
        switchMode(previousScene);
      break;
    case -6:
    case -5:
    case 53:
      switch (menuIndex)
      {
      case 0:
        if (gameOver)
        {
          addTip("游戏失败，请选择读档重新开始游戏。更多免费游戏请登陆wap.xinghe.example");
          break;
        }
        subMenuIndex = 0;
        if (mode == 0)
        {
          targetActor = actor;
          resetSelection();
          switchMode(2);
        }
        else
        {
          switchMode(13);
        }
        break;
      case 1:
        if (gameOver)
        {
          addTip("游戏失败，请选择读档重新开始游戏。更多免费游戏请登陆wap.xinghe.example");
          break;
        }
        listCursor = 0;
        switchMode(14);
        break;
      case 2:
        if (gameOver)
        {
          addTip("游戏失败，请选择读档重新开始游戏。更多免费游戏请登陆wap.xinghe.example");
          break;
        }
        menuReturnScreen = screenState;
        switchMode(11);
        break;
      case 3:
        if (gameOver)
        {
          addTip("游戏失败，请选择读档重新开始游戏。更多免费游戏请登陆wap.xinghe.example");
          break;
        }
        // Slot 0 is only used for loading, so saving starts at slot 1.
        saveSlot = 1;
        switchMode(1);
        break;
      case 4:
        saveSlot = 0;
        switchMode(1);
        break;
      case 5:
        // This toggles between 0 and 80.
        if (autoScroll == 0)
        {
          autoScroll = 80;
          break;
        }
        autoScroll = 0;
        break;
      case 6:
        labels = infoPages[1];
        textOffset = 50;
        switchMode(4);
        break;
      case 7:
        labels = infoPages[0];
        textOffset = 50;
        switchMode(3);
        break;
      case 8:
        prepareExitPrompt();
        screenState = 12;
        break;
      }
      break;
    case -4:
    case 54:
      // The menu is a 3 by 3 grid. Left and right wrap within a row: from 5, right goes to 3 and
      // left goes to 4.
      menuIndex = (menuIndex + 1 > menuIndex / 3 * 3 + 2 ? menuIndex / 3 * 3 : menuIndex + 1);
      break;
    case -3:
    case 52:
      menuIndex = (menuIndex - 1 < menuIndex / 3 * 3 ? menuIndex / 3 * 3 + 2 : menuIndex - 1);
      break;
    case -2:
    case 56:
      // Up and down wrap within a column of the 9 entries: from 7, down goes to 1.
      menuIndex = (menuIndex + 3 > 8 ? menuIndex - 6 : menuIndex + 3);
      break;
    case -1:
    case 50:
      menuIndex = (menuIndex - 3 < 0 ? menuIndex + 6 : menuIndex - 3);
    }
  }
  void handleActionKey(int paramInt)
  {
    if (check6 != CheckTable.keys[6])
      return;
    switch (paramInt)
    {
    case -7:
    case -11:
      switchMode(0);
      break;
    case -1:
    case 50:
      if (menuIndex == 4)
        saveSlot = (saveSlot - 1 < 0 ? saveSlotCount - 1 : saveSlot - 1);
      else
        saveSlot = (saveSlot - 1 < 1 ? saveSlotCount - 1 : saveSlot - 1);
      break;
    case -2:
    case 56:
      if (menuIndex == 4)
        saveSlot = (saveSlot + 1 > saveSlotCount - 1 ? 0 : saveSlot + 1);
      else
        saveSlot = (saveSlot + 1 > saveSlotCount - 1 ? 1 : saveSlot + 1);
      break;
    case -6:
    case -5:
    case 53:
      if (saveSlot == 0)
      {
        active = true;
        shownChars = 0;
        activeTab = 9;
        switchMode(6);
      }
      else if ((menuIndex != 4) && (!stateFlag))
      {
        saveGame();
        switchMode(previousScene);
        addTip("保存成功(星河分享)...");
      }
      else if (saveSlotLabels[saveSlot * 2] != "")
      {
        active = true;
        isLoading = true;
        shownChars = 0;
        activeTab = 9;
        loadData = MainMIDlet.decodeInts(MainMIDlet.readRecord("GCJZNLS" + saveSlot), 2);
        if (loadData[0] == 0)
          isLoading = false;
        switchMode(6);
      }
    }
  }
  void handleDirectionKey(int paramInt)
  {
    if (check6 != CheckTable.keys[6])
      return;
    if ((paramInt == -7) || (paramInt == -11))
      switchMode(0);
    else if ((paramInt == -2) || (paramInt == 56))
      scrollSpeed = -8;
    else if ((paramInt == -1) || (paramInt == 50))
      scrollSpeed = 8;
  }
  void handleGameKey(int paramInt)
  {
    if (check7 != CheckTable.keys[7])
      return;
    if (firstTime)
    {
      // the confirm key reveals the whole text at once
      if ((paramInt == -5) || (paramInt == 53))
        shownChars = currentText.length();
      return;
    }
    // Input is ignored for the first two counted frames and once the game is lost.
    if ((count < 2) || (gameOver))
      return;
    if (inProgress)
    {
      if (pendingMenuSelection)
        return;
      if ((paramInt == -2) || (paramInt == 56))
        scrollSpeed = -3;
      else if ((paramInt == -1) || (paramInt == 50))
        scrollSpeed = 6;
      else if ((paramInt == -6) || (paramInt == -5) || (paramInt == 53))
      {
        // State 128 makes confirm open the load screen instead of going on to the next scene.
        if (state == 128)
        {
          saveSlot = 0;
          menuIndex = 4;
          switchMode(1);
        }
        else
        {
          trigger = action[state][11];
          goalX = action[state][9];
          goalY = action[state][10];
          nextState = action[state][8];
          transitionFrame = 0;
          setupNextScreen();
          switchMode(7);
        }
      }
      return;
    }
    if (paramInt == -7)
    {
      menuReturnScreen = screenState;
      switchMode(11);
    }
    else if (((paramInt == -6) || (paramInt == -11)) && (!gameOver) && (!inProgress))
    {
      previousScene = screenState;
      menuIndex = 0;
      subMenuOptions = GameText.menuLabels;
      menuText = GameText.menuDescriptions;
      switchMode(0);
    }
    // the player only moves once the view has caught up
    if ((scrollX != scrollTargetX) || (scrollY != scrollTargetY))
      return;
    actor.requestAction(paramInt);
  }
  void advanceText(int paramInt)
  {
    if (check0 != CheckTable.keys[0])
      return;
    int i = 2;
    if ((paramInt == -5) || (paramInt == 53) || (paramInt == -2) || (paramInt == 56))
    {
      // Confirm does one of two things. If the last line of the page is fully shown, it turns to
      // the next page. Otherwise, it shows the rest of the page at once.
      if ((textY == dialogText.length - 1) && (charIndex == dialogText[textY].length()))
      {
        textPage += i;
        charIndex = 0;
        textY = 0;
        if (textPage >= currentLines[dialogIndex].length)
        {
          dialogIndex += 1;
          // Once past the last dialog group, the text position resets to the start and the scene
          // ends in state 7. The changes just before the reset are overwritten.
          if (dialogIndex == currentLines.length)
          {
            dialogIndex -= 1;
            textPage -= i;
            dialogIndex = 0;
            textPage = 0;
            if (inProgress)
              setupNextScreen();
            screenState = 7;
            return;
          }
          textPage = 0;
        }
        // A page has at most 2 lines. A group of 5 lines shows pages of 2, 2 and 1.
        dialogText = new String[currentLines[dialogIndex].length - textPage > i ? i : currentLines[dialogIndex].length - textPage];
        for (int j = 0; j < dialogText.length; j++)
          dialogText[j] = currentLines[dialogIndex][(textPage + j)];
      }
      else
      {
        textY = (dialogText.length - 1);
        charIndex = dialogText[textY].length();
      }
    }
  }
  void handleBattleKey(int paramInt)
  {
    if (check5 != CheckTable.keys[5])
      return;
    if ((paramInt == -7) || (paramInt == -11))
      if (itemIndex != -1)
        itemIndex = -1;
      else if (subCursor == 3)
        subCursor = 0;
      else if (subCursor == 4)
      {
        if (isPickingTarget)
          isPickingTarget = false;
        else
          subCursor = 0;
      }
    int k;
    if ((battleActive) && (actroPlayer.sequenceIndex > 2) && (actroPlayer.sequenceIndex < 7))
    {
      if (subCursor == 3)
      {
        if ((paramInt == -3) || (paramInt == 52) || (paramInt == -1) || (paramInt == 50))
        {
          do
          {
            // Stepping backward skips fallen targets. This loop only ends if at least one team
            // member still has hp above 0.
            targetIndex = (targetIndex - 1 < 0 ? teamMembers.length - 1 : targetIndex - 1);
          }
          while (teamMembers[targetIndex].hp <= 0);
        }
        else if ((paramInt == -4) || (paramInt == 54) || (paramInt == -2) || (paramInt == 56))
        {
          // Stepping forward moves one slot without checking hp, so it can land on a fallen
          // target.
          targetIndex = (targetIndex + 1 == teamMembers.length ? 0 : targetIndex + 1);
        }
        else if ((paramInt == -5) || (paramInt == 53))
          actroPlayer.setSequence(7);
      }
      else if (subCursor == 4)
      {
        if (isPickingTarget)
        {
          if ((paramInt == -3) || (paramInt == 52) || (paramInt == -1) || (paramInt == 50))
          {
            selectionIndex = (selectionIndex == 0 ? 1 : 0);
            do
            {
              targetIndex = (targetIndex - 1 < 0 ? teamMembers.length - 1 : targetIndex - 1);
            }
            while (teamMembers[targetIndex].hp <= 0);
          }
          else if ((paramInt == -4) || (paramInt == 54) || (paramInt == -2) || (paramInt == 56))
          {
            selectionIndex = (selectionIndex == 0 ? 1 : 0);
            do
            {
              targetIndex = (targetIndex + 1 == teamMembers.length ? 0 : targetIndex + 1);
            }
            while (teamMembers[targetIndex].hp <= 0);
          }
          else if ((paramInt == -5) || (paramInt == 53))
          {
            if (mode == 0)
              selectionIndex = 0;
            actroPlayer.setSequence(7);
          }
        }
        else if ((paramInt == -1) || (paramInt == 50))
        {
          menuX = (menuX - 1 < 0 ? figureLevels[activeFighter] - 1 : menuX - 1);
          // The last entry of the list is the back option, so it gets no damage text.
          if (menuX < figureLevels[activeFighter] - 1)
          {
            figureTemplate temp = actor1;
            if (activeFighter == 1)
              temp = actor2;
            // The shown damage grows with exp. With a base of 40, an exp of 20 and a second value
            // of 10, it is 40 + 6 + 40*20*10/1000 = 54, with integer division at each step.
            brotherXXX[activeFighter][menuX] = (allStrings[activeFighter][menuX] + (skillData[activeFighter][menuX][1] + temp.exp * 3 / 10 + skillData[activeFighter][menuX][1] * temp.exp * (temp.exp - skillData[activeFighter][menuX][0]) / 1000) + "点血。");
          }
          // The scrolling text restarts 50 pixels left of the right edge, and maxWidth gives its
          // full width so the scroll knows when it is done.
          itemFrame = screenWidth - 50;
          maxWidth = font.stringWidth(brotherXXX[activeFighter][menuX]);
        }
        else if ((paramInt == -2) || (paramInt == 56))
        {
          menuX = (menuX + 1 == figureLevels[activeFighter] ? 0 : menuX + 1);
          if (menuX < figureLevels[activeFighter] - 1)
          {
            figureTemplate temp = actor1;
            if (activeFighter == 1)
              temp = actor2;
            brotherXXX[activeFighter][menuX] = (allStrings[activeFighter][menuX] + (skillData[activeFighter][menuX][1] + temp.exp * 3 / 10 + skillData[activeFighter][menuX][1] * temp.exp * (temp.exp - skillData[activeFighter][menuX][0]) / 1000) + "点血。");
          }
          itemFrame = screenWidth - 50;
          maxWidth = font.stringWidth(brotherXXX[activeFighter][menuX]);
        }
        else if ((paramInt == -5) || (paramInt == 53))
        {
          // the last entry of the skill list backs out of it
          if (menuX == figureLevels[activeFighter] - 1)
            subCursor = -1;
          else
          {
            isPickingTarget = true;
            selectionIndex = 0;
            // Only a fighter whose inherit is 2000 pays mp for a skill. The cost sits in column 2
            // of skillData.
            if (actor1.inherit == 2000)
            {
              if (actor1.mp < skillData[0][menuX][2])
              {
                isPickingTarget = false;
                addTip("内力不足");
                tipTimer = 4;
              }
              else
              {
                k = 0;
                // The loop counts living targets and leaves targetIndex on the lowest living one.
                // With exactly one, the skill fires right away without asking for a target.
                for (int i1 = teamMembers.length - 1; i1 >= 0; i1--)
                  if (teamMembers[i1].hp > 0)
                  {
                    targetIndex = i1;
                    k++;
                  }
                if (k == 1)
                {
                  isPickingTarget = false;
                  actroPlayer.setSequence(7);
                }
              }
            }
            else if ((mode != 0) && (actor2.inherit == 2000))
            {
              if (actor2.mp < skillData[1][menuX][2])
              {
                isPickingTarget = false;
                addTip("内力不足");
                tipTimer = 4;
              }
              else
              {
                k = 0;
                for (int i1 = teamMembers.length - 1; i1 >= 0; i1--)
                  if (teamMembers[i1].hp > 0)
                  {
                    targetIndex = i1;
                    k++;
                  }
                if (k == 1)
                {
                  isPickingTarget = false;
                  actroPlayer.setSequence(7);
                }
              }
            }
          }
        }
      }
      else if (itemIndex != -1)
      {
        if ((paramInt == -3) || (paramInt == 52) || (paramInt == -1) || (paramInt == 50))
        {
          selectionIndex = (selectionIndex == 0 ? 1 : 0);
          // A solo party can only target the first fighter. Item type 2 revives, so other items
          // skip a fallen fighter. If both fighters are down, index 1 wins.
          if (mode == 0)
            selectionIndex = 0;
          else if ((actor2.hp <= 0) && (itemData[itemIndex][7] != 2))
            selectionIndex = 0;
          if ((actor1.hp <= 0) && (itemData[itemIndex][7] != 2))
            selectionIndex = 1;
        }
        else if ((paramInt == -4) || (paramInt == 54) || (paramInt == -2) || (paramInt == 56))
        {
          selectionIndex = (selectionIndex == 0 ? 1 : 0);
          if (mode == 0)
            selectionIndex = 0;
          else if ((actor2.hp <= 0) && (itemData[itemIndex][7] != 2))
            selectionIndex = 0;
          if ((actor1.hp <= 0) && (itemData[itemIndex][7] != 2))
            selectionIndex = 1;
        }
        else if ((paramInt == -5) || (paramInt == 53))
        {
          if (mode == 0)
            selectionIndex = 0;
          else if ((actor2.hp <= 0) && (itemData[itemIndex][7] != 2))
            selectionIndex = 0;
          if ((actor1.hp <= 0) && (itemData[itemIndex][7] != 2))
            selectionIndex = 1;
          // The hp is recorded before the item is used, so the code can tell afterwards whether
          // this use revived the fighter.
          k = actor1.hp;
          if (selectionIndex == 1)
            k = actor2.hp;
          useItem(itemIndex, 0, selectionIndex);
          // a reviving item brings a fallen fighter back to its first frame
          if (itemData[itemIndex][7] == 2)
            if (selectionIndex == 0)
            {
              if (k <= 0)
                actor1.setFrame(0);
            }
            else if (k <= 0)
              actor2.setFrame(0);
          itemIndex = -1;
          actroPlayer.setSequence(7);
        }
      }
      else
      {
        if ((paramInt == -3) || (paramInt == 52))
        {
          // The battle commands are sequences 3 through 6, and left and right wrap around inside
          // that range.
          if (actroPlayer.sequenceIndex == 3)
            actroPlayer.setSequence(6);
          else
            actroPlayer.setSequence(actroPlayer.sequenceIndex - 1);
        }
        else if ((paramInt == -4) || (paramInt == 54))
        {
          if (actroPlayer.sequenceIndex == 6)
            actroPlayer.setSequence(3);
          else
            actroPlayer.setSequence(actroPlayer.sequenceIndex + 1);
        }
        else if ((paramInt == -5) || (paramInt == 53))
        {
          subCursor = actroPlayer.sequenceIndex;
          isPickingTarget = false;
          menuX = 0;
          if (actroPlayer.sequenceIndex == 3)
          {
            k = 0;
            for (int i1 = teamMembers.length - 1; i1 >= 0; i1--)
              if (teamMembers[i1].hp > 0)
              {
                targetIndex = i1;
                k++;
              }
            if (k == 1)
            {
              actroPlayer.setSequence(7);
              // The value 30 marks an attack that was confirmed straight away, because only one
              // target was alive.
              subCursor = 30;
              return;
            }
          }
          else if (actroPlayer.sequenceIndex == 4)
          {
            // The last entry of the list is always the back option, so fewer than 2 entries means
            // there are no real skills.
            if (figureLevels[activeFighter] < 2)
            {
              addTip("目前无招式");
              tipTimer = 4;
              subCursor = -1;
            }
            else
            {
              if (menuX < figureLevels[activeFighter] - 1)
              {
                figureTemplate temp = actor1;
                if (activeFighter == 1)
                  temp = actor2;
                brotherXXX[activeFighter][menuX] = (allStrings[activeFighter][menuX] + (skillData[activeFighter][menuX][1] + temp.exp * 3 / 10 + skillData[activeFighter][menuX][1] * temp.exp * (temp.exp - skillData[activeFighter][menuX][0]) / 1000) + "点血。");
              }
              itemFrame = screenWidth - 50;
              maxWidth = font.stringWidth(brotherXXX[activeFighter][menuX]);
            }
          }
          else if (actroPlayer.sequenceIndex == 5)
          {
            if (mode == 0)
              selectionIndex = 0;
            else if (actor2.hp <= 0)
              selectionIndex = 0;
            if (actor1.hp <= 0)
              selectionIndex = 1;
            shakeTime = 0;
            itemReturnScreen = screenState;
            switchMode(10);
          }
          else if (actroPlayer.sequenceIndex == 6)
          {
            // escape succeeds half of the time, never against a partner of type 2
            int i1 = random.nextInt() >>> 1;
            if ((i1 % 2 == 0) || (actor.partner.type == 2))
            {
              addTip("逃跑失败");
              actroPlayer.setSequence(7);
              tipTimer = 4;
            }
            else
            {
              switchMode(7);
            }
          }
        }
      }
    }
  }
  void handleStatKey(int paramInt)
  {
    if (check6 != CheckTable.keys[6])
      return;
    switch (paramInt)
    {
    case -3:
    case 52:
      // statTable[0..3] are the points given out and statTable[4] is the unspent pool. Moving a
      // point keeps the total the same.
      if (statTable[statFlag] > 0)
      {
        statTable[statFlag] -= 1;
        statTable[4] += 1;
      }
      statButtonTimer = 4;
      break;
    case -4:
    case 54:
      if (statTable[4] > 0)
      {
        statTable[statFlag] += 1;
        statTable[4] -= 1;
      }
      statButtonTimer = 6;
      break;
    case -1:
    case 50:
      statFlag = (statFlag - 1 == -1 ? 3 : statFlag - 1);
      break;
    case -2:
    case 56:
      statFlag = (statFlag + 1 == 4 ? 0 : statFlag + 1);
      break;
    case -7:
    case -11:
      updateLevels[subMenuIndex] += statTable[0];
      updateSkills[subMenuIndex] += statTable[1];
      updatePhysical[subMenuIndex] += statTable[2];
      updateMagic[subMenuIndex] += statTable[3];
      // The unspent pool replaces the old value, while each given-out stat is added to the stored
      // one.
      freePoints[subMenuIndex] = statTable[4];
      if (nextScreen == 8)
      {
        // At a level-up, the main actor is settled first, then the partner if the partner also
        // leveled. Only after both does the game move on to mode 7.
        if (actorLevelUp != 0)
        {
          actor.getMaxHPMP(actor.direction);
          actorLevelUp = 0;
          if (partnerLevelUp == 0)
          {
            switchMode(7);
          }
          else
          {
            targetActor = partnerActor;
            subMenuIndex = 1;
            resetSelection();
            switchMode(2);
            // This is set again after switchMode, so the level-up flow is still active when the
            // partner's screen closes.
            nextScreen = 8;
          }
        }
        else
        {
          partnerActor.getMaxHPMP(partnerActor.direction);
          partnerLevelUp = 0;
          switchMode(7);
        }
      }
      else
      {
        recalcActor(targetActor);
        if (mode == 0)
          switchMode(0);
        else
          switchMode(13);
      }
    }
  }
  void handleInventoryKey(int paramInt)
  {
    if (check1 != CheckTable.keys[1])
      return;
    // the grid is 7 cells wide; the first 21 cells are fixed, items follow and scroll
    switch (paramInt)
    {
    case -1:
    case 50:
      if (listStart / 7 < 3)
        listStart = (listStart - 7 < 0 ? listStart : listStart - 7);
      else if ((inventoryItems != null) && (inventoryItems[0] != null) && (inventoryItems[0].length > 0))
      {
        if (previousIndex == 0)
          listStart = (listStart - 7 < 0 ? listStart : listStart - 7);
        else
        {
          // Moving up from the topmost visible item row scrolls the list back by one row before
          // the cursor moves.
          if (listStart / 7 - 3 == -previousIndex)
            previousIndex += 1;
          listStart -= 7;
        }
      }
      break;
    case -2:
    case 56:
      if (listStart / 7 > 2)
      {
        if ((inventoryItems != null) && (inventoryItems[0] != null) && (inventoryItems[0].length > 0))
        {
          int i = listStart;
          int j = listStart / 7 - 3;
          int k = previousIndex;
          // previousIndex is zero or negative and tracks how many item rows have scrolled off the
          // top; it changes only when the cursor crosses the bottom edge of the visible item rows.
          if (j == -previousIndex + 3 - 1)
            previousIndex -= 1;
          listStart += 7;
          // The upper bound is 21 fixed cells plus the item count rounded up to a full row of 7;
          // with 9 items that is 21 + 14 = 35, so listStart stays below 35.
          if (listStart >= (inventoryItems[0].length + 7 - 1) / 7 * 7 + 3 * 7)
          {
            // A step past the last item row restores both listStart and previousIndex, so a
            // refused move leaves the scroll state exactly as it was.
            listStart = i;
            previousIndex = k;
          }
        }
      }
      else
      {
        listStart += 7;
        // Without items, the cursor may not leave the 21 fixed cells; from cell 14 a down step
        // reaching 21 is undone.
        if (((inventoryItems == null) || (inventoryItems[0] == null) || (inventoryItems[0].length <= 0)) && (listStart >= 21))
          listStart -= 7;
      }
      break;
    case -3:
    case 52:
      if (listStart / 7 < 3)
        listStart = (listStart - 1 < 0 ? listStart : listStart - 1);
      else if ((inventoryItems != null) && (inventoryItems[0] != null) && (inventoryItems[0].length > 0))
      {
        if (previousIndex == 0)
          listStart = (listStart - 1 < 0 ? listStart : listStart - 1);
        else
        {
          // A left step scrolls back only when the cursor sits in the first column of the topmost
          // visible item row, since only then does it wrap onto the row above.
          if ((listStart / 7 - 3 == -previousIndex) && (listStart % 7 == 0))
            previousIndex += 1;
          listStart -= 1;
        }
      }
      break;
    case -4:
    case 54:
      if (listStart / 7 > 2)
      {
        if ((inventoryItems != null) && (inventoryItems[0] != null) && (inventoryItems[0].length > 0))
        {
          int i = listStart;
          int j = listStart / 7 - 3;
          int k = previousIndex;
          // A right step scrolls only from the last column of the bottom visible item row, since
          // only then does it wrap onto the row below.
          if ((j == -previousIndex + 3 - 1) && (listStart % 7 == 6))
            previousIndex -= 1;
          listStart += 1;
          if (listStart >= (inventoryItems[0].length + 7 - 1) / 7 * 7 + 3 * 7)
          {
            listStart = i;
            previousIndex = k;
          }
        }
      }
      else
      {
        listStart += 1;
        if (((inventoryItems == null) || (inventoryItems[0] == null) || (inventoryItems[0].length <= 0)) && (listStart >= 21))
          listStart -= 1;
      }
      break;
    case -5:
    case 53:
    case -6:
      if (listStart < 21)
      {
        // A fixed cell past the end of skillMax has nothing to add, so confirming it does nothing.
        if (listStart < skillMax.length)
          addItem(skillMax[listStart], 1);
      }
      else if ((inventoryItems != null) && (inventoryItems[0] != null) && (inventoryItems[0].length > 0))
        if (listStart - 21 < inventoryItems[0].length)
        {
          // The item count is taken before use so the code can tell whether using the item removed
          // its entry.
          int k = inventoryItems[0].length;
          useItem(inventoryItems[0][(listStart - 21)], 1, 0);
          if ((inventoryItems != null) && (inventoryItems[0] != null) && (inventoryItems[0].length > 0))
          {
            if (inventoryItems[0].length < k)
            {
              // After an entry is removed, a cursor that now points past the end is pulled back to
              // the last item, for example to cell 21 + 4 - 1 = 24 when 4 items remain.
              if (listStart >= inventoryItems[0].length + 3 * 7)
                listStart = (inventoryItems[0].length + 3 * 7 - 1);
              // When removal drops a whole row, such as going from 8 items to 7, one scrolled row
              // is given back so the view does not hang past the end.
              if ((previousIndex < 0) && ((k + 7 - 1) / 7 != (inventoryItems[0].length + 7 - 1) / 7))
                previousIndex += 1;
            }
          }
          else
            listStart = 0;
        }
      break;
    case -7:
    case -11:
      switchMode(7);
    }
  }
}
