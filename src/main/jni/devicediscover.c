/*
 * libdevicediscover: the native layer of DeviceDiscoverJni. It finds UPnP/DLNA devices with SSDP
 * on one network interface, reads their description XML and keeps the device list.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <net/if.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <unistd.h>

#define FN(name) Java_com_draratro_cfwif_devicediscover_DeviceDiscoverJni_##name
#define PKG "com/draratro/cfwif/devicediscover/"
#define S "Ljava/lang/String;"
#define SSDP_ADDR "239.255.255.250"
#define SSDP_PORT 1900

#define DD_SUCCESS 0
#define DD_FAILED (-1)
#define EVENT_TYPE_ADDED 0
#define EVENT_TYPE_REMOVED 1
#define EVENT_TYPE_UPDATED 2
#define DEVICE_STATE_FLUSH 0
#define DEVICE_STATE_ONLINE 1
#define DEVICE_STATE_OFFLINE 2

struct dev {
	struct dev *next;
	char *desc;		/* the description XML */
	int port;
	char udn[256], loc[512], ip[64], mac[32], id[256], name[256], type[256];
};

/* Java field name, description element name, field signature */
static const char *const dev_fields[][3] = {
	{"DeviceType", "deviceType", S}, {"DeviceName", "friendlyName", S},
	{"Manufacturer", "manufacturer", S}, {"ModelName", "modelName", S}, {"DeviceId", "UDN", S},
	{"PresentationURL", "presentationURL", S}, {"ModelDescription", "modelDescription", S},
	{"ModelNumber", "modelNumber", S}, {"ManufacturerURL", "manufacturerURL", S},
	{"ModelURL", "modelURL", S}, {"SerialNumber", "serialNumber", S}, {"UPC", "UPC", S},
	{"X_DLNACAP", "X_DLNACAP", S}, {"X_AvPhysicalUnitInfo", "X_AvPhysicalUnitInfo", S},
	{"X_AvServerInfo", "X_AvServerInfo", S}, {0}};
static const char *const service_fields[][3] = {
	{"ServiceType", "serviceType", S}, {"ControlUrl", "controlURL", S},
	{"EventSubUrl", "eventSubURL", S}, {"ScpdUrl", "SCPDURL", S}, {0}};
static const char *const icon_fields[][3] = {
	{"Mimetype", "mimetype", S}, {"Width", "width", "I"}, {"Height", "height", "I"},
	{"Depth", "depth", "I"}, {"URL", "url", S}, {0}};

static JavaVM *g_vm;
static jclass g_jni, g_info, g_service, g_icon, g_string;
static jmethodID g_post, g_info_new, g_service_new, g_icon_new;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;	/* guards g_devs and g_callback */
static struct dev *g_devs;
static jobject g_callback;
static char *g_netif, *g_st;
static int g_notify_sock = -1, g_search_sock = -1;
static volatile int g_running;
static pthread_t g_thread;

/* Copies the header's value into out; 0 when the message has no such header. */
static int header(const char *msg, const char *name, char *out, size_t size)
{
	size_t n = strlen(name);
	const char *p;

	for (p = strchr(msg, '\n'); p; p = strchr(p, '\n')) {
		if (!strncasecmp(++p, name, n) && p[n] == ':') {
			p += n + 1 + strspn(p + n + 1, " \t");
			snprintf(out, size, "%.*s", (int)strcspn(p, "\r\n"), p);
			return 1;
		}
	}
	out[0] = 0;
	return 0;
}

/*
 * Finds, from *p on, the next element named name (by its local name) that is a direct child of
 * the content that ends at end; sets its content's bounds and moves *p past it.
 */
static int child(const char **p, const char *end, const char *name, const char **cs, const char **ce)
{
	const char *q = *p, *lt, *t, *c;
	size_t len;
	int depth = 0, hit = 0, shut;

	while (q < end && (lt = memchr(q, '<', end - q))) {
		t = lt + 1;
		if (!(q = memchr(t, '>', end - t)))
			return 0;
		q++;
		if (*t == '?' || *t == '!')
			continue;
		shut = *t == '/';
		t += shut;
		len = strcspn(t, " \t\r\n/>");
		if ((c = memchr(t, ':', len))) {
			len -= c + 1 - t;
			t = c + 1;
		}
		if (shut) {
			if (--depth < 0)
				return 0;
			if (!depth && hit) {
				*ce = lt;
				*p = q;
				return 1;
			}
		} else if (!depth && len == strlen(name) && !strncmp(t, name, len)) {
			hit = 1;
			*cs = *ce = *p = q;
			if (q[-2] == '/')
				return 1;
			depth++;
		} else if (q[-2] != '/') {
			depth++;
		}
	}
	return 0;
}

/* Finds the root <device> of a description. */
static int root_device(const char *desc, const char **s, const char **e)
{
	const char *p = desc, *rs, *re;

	return child(&p, desc + strlen(desc), "root", &rs, &re) && (p = rs, child(&p, re, "device", s, e));
}

/* Copies the text of the root device's element name into out ("" when there is none). */
static void text(const char *desc, const char *name, char *out, size_t size)
{
	const char *s, *e, *p, *vs, *ve;

	out[0] = 0;
	if (root_device(desc, &s, &e) && (p = s, child(&p, e, name, &vs, &ve)))
		snprintf(out, size, "%.*s", (int)(ve - vs), vs);
}

static jstring str(JNIEnv *env, const char *s, const char *e)
{
	char *b = strndup(s, e - s);
	jstring j = b ? (*env)->NewStringUTF(env, b) : NULL;

	free(b);
	return j;
}

static void set(JNIEnv *env, jobject o, const char *field, const char *sig, jobject v)
{
	jclass c = (*env)->GetObjectClass(env, o);

	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, field, sig), v);
	(*env)->DeleteLocalRef(env, v);
	(*env)->DeleteLocalRef(env, c);
}

/* Sets each field of the table whose element stands in the content from s to e. */
static void fill(JNIEnv *env, jobject o, const char *s, const char *e, const char *const (*t)[3])
{
	const char *p, *vs, *ve;
	jclass c = (*env)->GetObjectClass(env, o);

	for (; (*t)[0]; t++) {
		if (!(p = s, child(&p, e, (*t)[1], &vs, &ve)))
			continue;
		if ((*t)[2][0] == 'I')
			(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, (*t)[0], "I"), atoi(vs));
		else
			set(env, o, (*t)[0], S, str(env, vs, ve));
	}
	(*env)->DeleteLocalRef(env, c);
}

/* An array with one entry per element name in the content from s to e: its text, or an object
 * of cls whose fields the table t gives. */
static jobjectArray list(JNIEnv *env, const char *s, const char *e, const char *name,
			 jclass cls, jmethodID ctor, const char *const (*t)[3])
{
	const char *p = s, *vs, *ve;
	int n = 0;
	jobject o;
	jobjectArray a;

	while (child(&p, e, name, &vs, &ve))
		n++;
	a = (*env)->NewObjectArray(env, n, cls, NULL);
	for (p = s, n = 0; child(&p, e, name, &vs, &ve); n++) {
		o = t ? (*env)->NewObject(env, cls, ctor) : str(env, vs, ve);
		if (t)
			fill(env, o, vs, ve, t);
		(*env)->SetObjectArrayElement(env, a, n, o);
		(*env)->DeleteLocalRef(env, o);
	}
	return a;
}

/* The DeviceInfo of a listed device. */
static jobject info(JNIEnv *env, struct dev *d)
{
	const char *s, *e, *p, *ls, *le;
	jobject o = (*env)->NewObject(env, g_info, g_info_new);

	set(env, o, "DeviceDescriptionURL", S, (*env)->NewStringUTF(env, d->loc));
	set(env, o, "DeviceState", S, (*env)->NewStringUTF(env, "ssdp:alive"));
	set(env, o, "IpAddress", S, (*env)->NewStringUTF(env, d->ip));
	set(env, o, "MacAddress", S, (*env)->NewStringUTF(env, d->mac));
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, g_info, "PortNumber", "I"), d->port);
	if (!root_device(d->desc, &s, &e))
		return o;
	fill(env, o, s, e, dev_fields);
	set(env, o, "X_DLNADOC", "[" S, list(env, s, e, "X_DLNADOC", g_string, NULL, NULL));
	if ((p = s, child(&p, e, "serviceList", &ls, &le)))
		set(env, o, "Service", "[L" PKG "ServiceInfo;",
		    list(env, ls, le, "service", g_service, g_service_new, service_fields));
	if ((p = s, child(&p, e, "iconList", &ls, &le)))
		set(env, o, "IconList", "[L" PKG "IconInfo;",
		    list(env, ls, le, "icon", g_icon, g_icon_new, icon_fields));
	return o;
}

/* Whether the device's type contains one of the keys; a null or empty array matches all. */
static int matches(JNIEnv *env, struct dev *d, jobjectArray keys)
{
	const char *k;
	jstring j;
	int i, n = keys ? (*env)->GetArrayLength(env, keys) : 0, hit = !n;

	for (i = 0; i < n && !hit; i++) {
		if (!(j = (*env)->GetObjectArrayElement(env, keys, i)))
			continue;
		k = (*env)->GetStringUTFChars(env, j, NULL);
		hit = strstr(d->type, k) != NULL;
		(*env)->ReleaseStringUTFChars(env, j, k);
		(*env)->DeleteLocalRef(env, j);
	}
	return hit;
}

/* Posts an event for a device copied out of the list, with the list lock released. */
static void post(JNIEnv *env, int type, const struct dev *d, int state)
{
	jobject cb;

	pthread_mutex_lock(&g_lock);
	cb = g_callback ? (*env)->NewLocalRef(env, g_callback) : NULL;
	pthread_mutex_unlock(&g_lock);
	if (!cb || (*env)->PushLocalFrame(env, 8))
		return;
	(*env)->CallStaticVoidMethod(env, g_jni, g_post, cb, type, (*env)->NewStringUTF(env, d->id),
				     (*env)->NewStringUTF(env, d->name), (*env)->NewStringUTF(env, d->mac),
				     (*env)->NewStringUTF(env, ""), 0, 0, state);
	(*env)->PopLocalFrame(env, NULL);
	(*env)->DeleteLocalRef(env, cb);
}

/* Reads LOCATION over HTTP/1.0; returns the body, or NULL. */
static char *fetch(const char *ip, int port, const char *path)
{
	struct sockaddr_in sa = {AF_INET, htons(port)};
	struct timeval tv = {3, 0};
	char req[640], *buf = NULL, *b, *body = NULL;
	size_t len = 0, cap = 0;
	ssize_t n = -1;
	int k, s = socket(AF_INET, SOCK_STREAM, 0);

	if (s < 0)
		return NULL;
	setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
	k = snprintf(req, sizeof req, "GET %s HTTP/1.0\r\nHost: %s:%d\r\n\r\n", path, ip, port);
	if (inet_pton(AF_INET, ip, &sa.sin_addr) == 1 && !connect(s, (void *)&sa, sizeof sa)
	    && send(s, req, k, 0) == k) {
		for (;;) {
			if (len + 1 >= cap) {
				if (!(b = realloc(buf, cap += 65536)))
					break;
				buf = b;
			}
			if ((n = recv(s, buf + len, cap - len - 1, 0)) <= 0)
				break;
			len += n;
		}
	}
	close(s);
	if (buf && !n) {
		buf[len] = 0;
		if (!strncmp(buf, "HTTP/1.", 7) && !strncmp(buf + 9, "200", 3) && (body = strstr(buf, "\r\n\r\n")))
			body = strdup(body + 4);
	}
	free(buf);
	return body;
}

/* Reads the description at loc; the new list entry, or NULL. */
static struct dev *describe(const char *udn, const char *loc)
{
	struct dev *d = calloc(1, sizeof *d);
	const char *h = loc + 7, *path;
	size_t n;
	char line[256], ip[64], mac[32];
	FILE *f;

	if (!d || strncasecmp(loc, "http://", 7) || !(n = strcspn(h, ":/")) || n >= sizeof d->ip) {
		free(d);
		return NULL;
	}
	memcpy(d->ip, h, n);
	d->port = h[n] == ':' ? atoi(h + n + 1) : 80;
	path = strchr(h, '/');
	if (!(d->desc = fetch(d->ip, d->port, path ? path : "/"))) {
		free(d);
		return NULL;
	}
	snprintf(d->udn, sizeof d->udn, "%s", udn);
	snprintf(d->loc, sizeof d->loc, "%s", loc);
	text(d->desc, "UDN", d->id, sizeof d->id);
	text(d->desc, "friendlyName", d->name, sizeof d->name);
	text(d->desc, "deviceType", d->type, sizeof d->type);
	if ((f = fopen("/proc/net/arp", "r"))) {
		while (fgets(line, sizeof line, f))
			if (sscanf(line, "%63s %*s %*s %31s", ip, mac) == 2 && !strcmp(ip, d->ip))
				strcpy(d->mac, mac);
		fclose(f);
	}
	return d;
}

static void free_dev(struct dev *d)
{
	free(d->desc);
	free(d);
}

static struct dev **find(const char *udn)
{
	struct dev **pp = &g_devs;

	while (*pp && strcmp((*pp)->udn, udn))
		pp = &(*pp)->next;
	return pp;
}

/* Handles one SSDP message. */
static void handle(JNIEnv *env, const char *msg)
{
	char nts[32], udn[256], loc[512], *c;
	struct dev **pp, *d, *o, ev;
	int alive, skip = 0;

	header(msg, "NTS", nts, sizeof nts);
	if (!strncmp(msg, "HTTP/1.1 200", 12) || (!strncmp(msg, "NOTIFY ", 7) && !strcmp(nts, "ssdp:alive")))
		alive = 1;
	else if (!strncmp(msg, "NOTIFY ", 7) && !strcmp(nts, "ssdp:byebye"))
		alive = 0;
	else
		return;
	if (!header(msg, "USN", udn, sizeof udn))
		return;
	if ((c = strstr(udn, "::")))
		*c = 0;
	header(msg, "LOCATION", loc, sizeof loc);

	pthread_mutex_lock(&g_lock);
	d = *(pp = find(udn));
	if (d && !alive)
		*pp = d->next;
	else if (d)
		skip = !strcmp(d->loc, loc);
	for (o = g_devs; alive && !d && o && !skip; o = o->next)
		skip = !strcmp(o->loc, loc);
	pthread_mutex_unlock(&g_lock);
	if (!alive) {
		if (d) {
			post(env, EVENT_TYPE_REMOVED, d, DEVICE_STATE_OFFLINE);
			free_dev(d);
		}
		return;
	}
	if (skip || !(d = describe(udn, loc)))
		return;

	pthread_mutex_lock(&g_lock);
	if ((o = *(pp = find(udn))))
		d->next = o->next;
	*pp = d;
	ev = *d;
	pthread_mutex_unlock(&g_lock);
	post(env, o ? EVENT_TYPE_UPDATED : EVENT_TYPE_ADDED, &ev, DEVICE_STATE_ONLINE);
	if (o)
		free_dev(o);
}

static void *run(void *arg)
{
	JNIEnv *env;
	struct pollfd fds[2] = {{g_notify_sock, POLLIN}, {g_search_sock, POLLIN}};
	char buf[2048];
	ssize_t n;
	int i;

	(*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL);
	while (g_running) {
		if (poll(fds, 2, 200) <= 0)
			continue;
		for (i = 0; i < 2; i++) {
			if ((fds[i].revents & POLLIN) && (n = recv(fds[i].fd, buf, sizeof buf - 1, 0)) > 0) {
				buf[n] = 0;
				handle(env, buf);
				if ((*env)->ExceptionCheck(env))
					(*env)->ExceptionDescribe(env);
			}
		}
	}
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

static int msearch(const char *st)
{
	struct sockaddr_in sa = {AF_INET, htons(SSDP_PORT)};
	char m[640];
	int n = snprintf(m, sizeof m, "M-SEARCH * HTTP/1.1\r\nHOST: " SSDP_ADDR ":%d\r\n"
			 "MAN: \"ssdp:discover\"\r\nMX: 3\r\nST: %s\r\n\r\n", SSDP_PORT, st);

	sa.sin_addr.s_addr = inet_addr(SSDP_ADDR);
	return sendto(g_search_sock, m, n, 0, (void *)&sa, sizeof sa) == n ? DD_SUCCESS : DD_FAILED;
}

static char *dup_string(JNIEnv *env, jstring j)
{
	const char *c = (*env)->GetStringUTFChars(env, j, NULL);
	char *s = strdup(c);

	(*env)->ReleaseStringUTFChars(env, j, c);
	return s;
}

static jclass global_class(JNIEnv *env, const char *name)
{
	jclass c = (*env)->FindClass(env, name);

	return c ? (*env)->NewGlobalRef(env, c) : NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;

	g_vm = vm;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6)
	    || !(g_jni = global_class(env, PKG "DeviceDiscoverJni"))
	    || !(g_info = global_class(env, PKG "DeviceInfo"))
	    || !(g_service = global_class(env, PKG "ServiceInfo"))
	    || !(g_icon = global_class(env, PKG "IconInfo"))
	    || !(g_string = global_class(env, "java/lang/String")))
		return JNI_ERR;
	g_post = (*env)->GetStaticMethodID(env, g_jni, "postEventFromNative",
					   "(Ljava/lang/Object;I" S S S S "III)V");
	g_info_new = (*env)->GetMethodID(env, g_info, "<init>", "()V");
	g_service_new = (*env)->GetMethodID(env, g_service, "<init>", "()V");
	g_icon_new = (*env)->GetMethodID(env, g_icon, "<init>", "()V");
	return g_post && g_info_new && g_service_new && g_icon_new ? JNI_VERSION_1_6 : JNI_ERR;
}

JNIEXPORT void JNICALL FN(Construct)(JNIEnv *env, jobject self, jstring netif, jstring st)
{
	free(g_netif);
	free(g_st);
	g_netif = dup_string(env, netif);
	g_st = dup_string(env, st);
}

JNIEXPORT void JNICALL FN(SetDeviceStatusCallback)(JNIEnv *env, jobject self, jobject obj)
{
	pthread_mutex_lock(&g_lock);
	if (g_callback)
		(*env)->DeleteGlobalRef(env, g_callback);
	g_callback = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL FN(Start)(JNIEnv *env, jobject self)
{
	struct ifreq ifr;
	struct sockaddr_in sa = {AF_INET, htons(SSDP_PORT)};
	struct ip_mreq mr;
	int one = 1, a, b;

	if (!g_netif || g_running || strlen(g_netif) >= IFNAMSIZ)
		return DD_FAILED;
	memset(&ifr, 0, sizeof ifr);
	strcpy(ifr.ifr_name, g_netif);
	a = socket(AF_INET, SOCK_DGRAM, 0);
	b = socket(AF_INET, SOCK_DGRAM, 0);
	if (a >= 0 && b >= 0 && !ioctl(a, SIOCGIFADDR, &ifr)) {
		mr.imr_multiaddr.s_addr = inet_addr(SSDP_ADDR);
		mr.imr_interface = ((struct sockaddr_in *)&ifr.ifr_addr)->sin_addr;
		g_notify_sock = a;
		g_search_sock = b;
		if (!setsockopt(a, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one)
		    && !bind(a, (void *)&sa, sizeof sa)
		    && !setsockopt(a, IPPROTO_IP, IP_ADD_MEMBERSHIP, &mr, sizeof mr)
		    && !setsockopt(b, IPPROTO_IP, IP_MULTICAST_IF, &mr.imr_interface, sizeof mr.imr_interface)
		    && msearch(g_st) == DD_SUCCESS
		    && (g_running = 1, !pthread_create(&g_thread, NULL, run, NULL)))
			return DD_SUCCESS;
	}
	g_running = 0;
	g_notify_sock = g_search_sock = -1;
	if (a >= 0)
		close(a);
	if (b >= 0)
		close(b);
	return DD_FAILED;
}

static int stop(void)
{
	if (!g_running)
		return DD_FAILED;
	g_running = 0;
	pthread_join(g_thread, NULL);
	close(g_notify_sock);
	close(g_search_sock);
	g_notify_sock = g_search_sock = -1;
	return DD_SUCCESS;
}

JNIEXPORT jint JNICALL FN(Stop)(JNIEnv *env, jobject self)
{
	return stop();
}

JNIEXPORT void JNICALL FN(Finalize)(JNIEnv *env, jobject self)
{
	struct dev *d;

	stop();
	pthread_mutex_lock(&g_lock);
	free(g_netif);
	free(g_st);
	g_netif = g_st = NULL;
	if (g_callback)
		(*env)->DeleteGlobalRef(env, g_callback);
	g_callback = NULL;
	while ((d = g_devs)) {
		g_devs = d->next;
		free_dev(d);
	}
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL FN(GetNumOfDevices)(JNIEnv *env, jobject self, jobjectArray keys)
{
	struct dev *d;
	int n = DD_FAILED;

	pthread_mutex_lock(&g_lock);
	if (g_netif)
		for (n = 0, d = g_devs; d; d = d->next)
			n += matches(env, d, keys);
	pthread_mutex_unlock(&g_lock);
	return n;
}

JNIEXPORT jobjectArray JNICALL FN(GetDeviceList)(JNIEnv *env, jobject self, jint start, jint count,
						 jobjectArray keys)
{
	jobjectArray a = NULL;
	jobject o;
	struct dev *d;
	int pass, i, n = 0;

	pthread_mutex_lock(&g_lock);
	for (pass = 0; g_netif && start >= 0 && count >= 0 && pass < 2; pass++) {
		if (pass)
			a = (*env)->NewObjectArray(env, n, g_info, NULL);
		for (i = n = 0, d = g_devs; d; d = d->next) {
			if (matches(env, d, keys) && i++ >= start && n < count) {
				if (pass) {
					o = info(env, d);
					(*env)->SetObjectArrayElement(env, a, n, o);
					(*env)->DeleteLocalRef(env, o);
				}
				n++;
			}
		}
	}
	pthread_mutex_unlock(&g_lock);
	return a;
}

JNIEXPORT jobject JNICALL FN(GetDeviceInfo)(JNIEnv *env, jobject self, jstring id)
{
	const char *c;
	struct dev *d;
	jobject o = NULL;

	if (!id)
		return NULL;
	c = (*env)->GetStringUTFChars(env, id, NULL);
	pthread_mutex_lock(&g_lock);
	for (d = g_netif ? g_devs : NULL; d && strcmp(d->id, c); d = d->next)
		;
	if (d)
		o = info(env, d);
	pthread_mutex_unlock(&g_lock);
	(*env)->ReleaseStringUTFChars(env, id, c);
	return o;
}

JNIEXPORT jint JNICALL FN(SearchDevice)(JNIEnv *env, jobject self, jstring key)
{
	char st[300];
	const char *k;

	if (!g_running)
		return DD_FAILED;
	k = key ? (*env)->GetStringUTFChars(env, key, NULL) : NULL;
	if (k && *k)
		snprintf(st, sizeof st, "urn:schemas-upnp-org:device:%s:1", k);
	else
		snprintf(st, sizeof st, "%s", g_st);
	if (k)
		(*env)->ReleaseStringUTFChars(env, key, k);
	return msearch(st);
}

JNIEXPORT jint JNICALL FN(RemoveAllDeviceList)(JNIEnv *env, jobject self)
{
	struct dev *d, *next;

	if (!g_netif)
		return DD_FAILED;
	pthread_mutex_lock(&g_lock);
	d = g_devs;
	g_devs = NULL;
	pthread_mutex_unlock(&g_lock);
	for (; d; d = next) {
		next = d->next;
		if (!(*env)->ExceptionCheck(env))
			post(env, EVENT_TYPE_REMOVED, d, DEVICE_STATE_FLUSH);
		free_dev(d);
	}
	return DD_SUCCESS;
}
