package valvadex.lang.step;

/** A recorded step of a traced operation; only referenced as an array type. */
public class Step {
}
