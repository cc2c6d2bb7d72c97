package com.obmelia.drmagent.internal;

import com.obmelia.drmagent.DRMAgentConfiguration;
import com.obmelia.drmagent.internal.bridge.NativeBridge;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * A real agent marked initialised, so that tests begin behind the activation check (no activation
 * data exists; the agent's own initialisation always refuses).
 */
public final class InitialisedAgent {

	private InitialisedAgent() {
	}

	public static DRMAgentImpl create(DRMAgentConfiguration configuration) throws Exception {
		DRMAgentImpl agent = new DRMAgentImpl(RuntimeEnvironment.getApplication(), configuration);
		AgentUtils.configuration = configuration;
		AgentUtils.playerEngineType = PlayerEngineType.EXOPLAYER;
		AgentUtils.nativeBridge = new NativeBridge();
		AgentUtils.offlineMode = false;
		set(agent, "initialized", true);
		set(agent, "nativeHandle", 1L);
		return agent;
	}

	private static void set(DRMAgentImpl agent, String name, Object value) throws Exception {
		Field field = DRMAgentImpl.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(agent, value);
	}
}
