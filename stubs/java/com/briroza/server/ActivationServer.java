package com.briroza.server;

import com.briroza.core.APIResponse;
import com.briroza.core.CommonConstant;
import com.briroza.core.Crypto;
import com.briroza.core.PackageInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's activation server, which can't be had here. It listens on a loopback
 * port and answers one line for each request line: the request is an APIRequest as JSON encrypted
 * with Crypto(CommonConstant.ENCRYPT_KEY), the reply an APIResponse encrypted with
 * Crypto(SecreteCode), or the plain CommonConstant.STRING_ERR_TRANSMIT_DATA line for a request that
 * does not decrypt. Packages come from its catalogue, activation-packages.json.
 *
 * It answers unpaid: a free activation, a gift code or a registration is refused (Status below 0,
 * with a message) until a caller's own call grants free times, issues the code or marks the RegCode
 * paid. An issued gift code is used up by the first device that activates it.
 */
public class ActivationServer implements Closeable {
	private static final Gson gson = CommonConstant.gson;
	private static final Type PARAMETERS = new TypeToken<Map<String, String>>() {}.getType();

	private final ServerSocket _serverSocket;
	private final List<PackageInfo> _catalogue;
	private final List<String> _requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<Integer, Integer> _freeTimes = new ConcurrentHashMap<Integer, Integer>();
	private final Map<String, Integer> _giftCodePackages = new ConcurrentHashMap<String, Integer>();
	private final Map<String, String> _giftCodeDevices = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> _regCodePackages = new ConcurrentHashMap<String, Integer>();
	private final Set<String> _paidRegCodes = ConcurrentHashMap.newKeySet();
	private int _lastRegCodeId;

	public ActivationServer(int port) throws IOException {
		_catalogue = Arrays.asList(gson.fromJson(new InputStreamReader(
				ActivationServer.class.getResourceAsStream("/activation-packages.json"), "UTF-8"), PackageInfo[].class));
		_serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		startThread(new Runnable() {
			public void run() {
				acceptConnections();
			}
		});
	}

	public void grantFreeTimes(int packageId, int freeTimes) {
		_freeTimes.put(packageId, freeTimes);
	}

	public void issueGiftCode(String giftCode, int packageId) {
		_giftCodePackages.put(giftCode.toUpperCase(Locale.ROOT), packageId);
	}

	public void markPaid(String regCode) {
		_paidRegCodes.add(regCode);
	}

	/** The requests received so far, decrypted, oldest first. */
	public List<String> requests() {
		return new ArrayList<String>(_requests);
	}

	public void close() throws IOException {
		_serverSocket.close();
	}

	private static void startThread(Runnable work) {
		Thread thread = new Thread(work, "activation-server");
		thread.setDaemon(true);
		thread.start();
	}

	private void acceptConnections() {
		try {
			while (true) {
				final Socket socket = _serverSocket.accept();
				startThread(new Runnable() {
					public void run() {
						serve(socket);
					}
				});
			}
		} catch (IOException closed) {
		}
	}

	private void serve(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
			Crypto requestCrypto = new Crypto(CommonConstant.ENCRYPT_KEY);
			String line;
			while ((line = in.readLine()) != null) {
				String request = requestCrypto.decryptAsBase64(line);
				if (request == null) {
					out.println(CommonConstant.STRING_ERR_TRANSMIT_DATA);
					continue;
				}
				_requests.add(request);
				JsonObject json = JsonParser.parseString(request).getAsJsonObject();
				Map<String, String> parameters = json.has("ObjBUS")
						? gson.<Map<String, String>>fromJson(json.get("ObjBUS"), PARAMETERS)
						: new HashMap<String, String>();
				APIResponse response = answer(json.get("ApiId").getAsInt(), parameters);
				out.println(new Crypto(json.get("SecreteCode").getAsString()).encryptAsBase64(gson.toJson(response)));
			}
			socket.close();
		} catch (IOException e) {
		}
	}

	private APIResponse answer(int apiId, Map<String, String> parameters) {
		try {
			switch (apiId) {
			case 1:
				return reply(1, shortList(packagesOf(parameters, false)));
			case 2:
				return reply(1, gson.toJson(packagesOf(parameters, false)));
			case 3:
				return reply(1, shortList(packagesOf(parameters, true)));
			case 4:
				return packageReply(findPackage(Integer.parseInt(parameters.get(CommonConstant.API_KEY_PACKAGE_ID)), null));
			case 5:
				return packageReply(findPackage(0, parameters.get(CommonConstant.API_KEY_PACKAGE_CODE)));
			case 7:
				return freeActivation(parameters);
			case 8:
			case 10:
				return giftCode(parameters);
			case 11:
				return register(parameters);
			case 12:
				return confirmRegistration(parameters);
			case 6:
			case 9:
			case 13:
				return reply(1, null);
			default:
				return refuse("Unknown API " + apiId + ".");
			}
		} catch (RuntimeException e) {
			return refuse("Bad request: " + e);
		}
	}

	private List<PackageInfo> packagesOf(Map<String, String> parameters, boolean ofType) {
		List<PackageInfo> packages = new ArrayList<PackageInfo>();
		int appId = Integer.parseInt(parameters.get(CommonConstant.API_KEY_APP_ID));
		for (PackageInfo info : _catalogue) {
			if (info.AppId == appId && (!ofType
					|| info.PackageTypeId == Integer.parseInt(parameters.get(CommonConstant.API_KEY_PACKAGE_TYPE))))
				packages.add(info);
		}
		return packages;
	}

	private static String shortList(List<PackageInfo> packages) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (PackageInfo info : packages) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put(CommonConstant.API_KEY_PACKAGE_ID, info.PackageId);
			item.put(CommonConstant.API_KEY_PACKAGE_CODE, info.packageCode);
			item.put("PackageName", info.PackageName);
			list.add(item);
		}
		return gson.toJson(list);
	}

	private PackageInfo findPackage(int packageId, String packageCode) {
		for (PackageInfo info : _catalogue) {
			if (packageCode == null ? info.PackageId == packageId : packageCode.equals(info.packageCode))
				return info;
		}
		return null;
	}

	private static APIResponse packageReply(PackageInfo info) {
		return info == null ? refuse("Package not found.") : reply(1, gson.toJson(info));
	}

	private APIResponse freeActivation(Map<String, String> parameters) {
		Integer freeTimes = _freeTimes.get(Integer.parseInt(parameters.get(CommonConstant.API_KEY_PACKAGE_ID)));
		if (freeTimes == null)
			return refuse("This device can't be activated for free.");
		return reply(2, gson.toJson(Collections.singletonMap(CommonConstant.API_KEY_FREE_TIMES, freeTimes.toString())));
	}

	private APIResponse giftCode(Map<String, String> parameters) {
		String giftCode = parameters.get(CommonConstant.API_KEY_GIFT_CODE).toUpperCase(Locale.ROOT);
		String deviceId = parameters.get(CommonConstant.API_KEY_DEVICE_ID);
		Integer packageId = _giftCodePackages.get(giftCode);
		String usedBy = _giftCodeDevices.get(giftCode);
		if (packageId == null || packageId != Integer.parseInt(parameters.get(CommonConstant.API_KEY_PACKAGE_ID))
				|| (usedBy != null && !usedBy.equals(deviceId)))
			return refuse("Gift code is not valid.");
		_giftCodeDevices.put(giftCode, deviceId);
		return activated(findPackage(packageId, null));
	}

	private synchronized APIResponse register(Map<String, String> parameters) {
		String regCode = UUID.randomUUID().toString();
		_regCodePackages.put(regCode, Integer.parseInt(parameters.get(CommonConstant.API_KEY_PACKAGE_ID)));
		Map<String, String> data = new HashMap<String, String>();
		data.put(CommonConstant.API_KEY_REG_CODE, regCode);
		data.put(CommonConstant.API_KEY_REG_CODE_ID, Integer.toString(++_lastRegCodeId));
		return reply(1, gson.toJson(data));
	}

	private APIResponse confirmRegistration(Map<String, String> parameters) {
		String regCode = parameters.get(CommonConstant.API_KEY_REG_CODE);
		if (!_paidRegCodes.contains(regCode) || !_regCodePackages.containsKey(regCode))
			return refuse("Payment not received.");
		return activated(findPackage(_regCodePackages.get(regCode), null));
	}

	/** A consumable package comes with the count it adds. */
	private static APIResponse activated(PackageInfo info) {
		if (info.PackageTypeId != CommonConstant.PACKAGE_TYPE.PACKAGE_CONSUMABLE.getValue())
			return reply(1, null);
		return reply(1, gson.toJson(Collections.singletonMap(CommonConstant.API_PACKAGE_COUNTER,
				Integer.toString(info.PackageTimes))));
	}

	private static APIResponse reply(int status, String data) {
		APIResponse response = new APIResponse();
		response.IsSuccess = true;
		response.Status = status;
		response.Data = data;
		return response;
	}

	private static APIResponse refuse(String message) {
		APIResponse response = reply(-1, null);
		response.ResponseMessage = message;
		return response;
	}
}
