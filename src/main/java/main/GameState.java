package main;

// Actor and StoryScript reach GameBase's shared statics under this name.
abstract class GameState extends GameBase {}
