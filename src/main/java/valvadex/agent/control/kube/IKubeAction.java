/*
 * Contract for kube control actions: each takes the request pack and returns the reply pack.
 */
package valvadex.agent.control.kube;

import valvadex.lang.pack.ParamPack;

public interface IKubeAction {

	ParamPack process(ParamPack p);

}
