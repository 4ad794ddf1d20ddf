// Runs the owning canvas's level loading on its own thread.
class LoadLevelThread extends Thread {

	private final GameCanvas canvas;

	LoadLevelThread(GameCanvas canvas) {
		this.canvas = canvas;
	}

	@Override
	public void run() {
		canvas.loadLevel();
	}
}
