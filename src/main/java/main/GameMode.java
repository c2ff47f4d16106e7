package main;

/**
 * Stand-in for the billing (SMS purchase) module. No payment service is reached: every purchase
 * answers unpaid, grants nothing and tells the player so.
 */
final class GameMode
{
    /**
     * No setup is needed, so the body is empty.
     */
    static void init()
    {
    }

    // The real module polled the payment result here; the stand-in never has one pending.
    static void pollKeys()
    {
    }

    /**
     * Item 0 revives, 1 buys essence, 2 elements, 3 unlocks the stages and 4 buys crystals. The
     * answer shows on the notice screen, which returns to the current screen.
     */
    static void exchange(int item)
    {
        GameBase.returnState = GameBase.state;
        // Saved first so that the notice screen can return to the screen the purchase was made
        // from.
        StoryScript.showMessage("未完成付费，未获得任何物品。");
    }
}
