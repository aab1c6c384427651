// native-lib: the activities' link to the number-auth server. Each call sends one request line
// (its verb and fields, split by tabs) over TCP to NUMBER_AUTH_SERVER (host:port) and keeps the
// server's one-line reply, or the call's own ":fail" reply when the server can't be reached, for
// the object that asked; that object's next result() returns it, once, and "" when nothing waits.
#include <jni.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#include <cstdlib>
#include <initializer_list>
#include <mutex>
#include <string>
#include <vector>

namespace {

struct Reply {
    jobject owner;
    std::string line;
};

std::mutex repliesLock;
std::vector<Reply> replies;

// Sends the request and returns the reply line, or "" when no whole line comes back.
std::string ask(const std::string &request) {
    const char *setting = getenv("NUMBER_AUTH_SERVER");
    std::string address = setting ? setting : "";
    size_t colon = address.rfind(':');
    if (colon == std::string::npos) return "";
    addrinfo hints{}, *found = nullptr;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(address.substr(0, colon).c_str(), address.substr(colon + 1).c_str(), &hints, &found) != 0) return "";
    std::string line, out = request + "\n";
    bool whole = false;
    int fd = socket(found->ai_family, found->ai_socktype, found->ai_protocol);
    if (fd >= 0) {
        timeval timeout{5, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
        if (connect(fd, found->ai_addr, found->ai_addrlen) == 0 &&
            send(fd, out.data(), out.size(), MSG_NOSIGNAL) == (ssize_t) out.size()) {
            char c;
            while (!whole && recv(fd, &c, 1, 0) == 1) {
                if (c == '\n') whole = true;
                else if (c != '\r') line += c;
            }
        }
        close(fd);
    }
    freeaddrinfo(found);
    return whole ? line : "";
}

jint call(JNIEnv *env, jobject thiz, const std::string &verb, std::initializer_list<jstring> fields) {
    std::string request = verb;
    for (jstring field : fields) {
        const char *chars = env->GetStringUTFChars(field, nullptr);
        request += '\t';
        request += chars;
        env->ReleaseStringUTFChars(field, chars);
    }
    std::string reply = ask(request);
    bool reached = !reply.empty();
    std::lock_guard<std::mutex> guard(repliesLock);
    replies.push_back({env->NewGlobalRef(thiz), reached ? reply : verb + ":fail"});
    return reached ? 0 : -1;
}

jstring result(JNIEnv *env, jobject thiz) {
    std::string line;
    {
        std::lock_guard<std::mutex> guard(repliesLock);
        for (auto it = replies.begin(); it != replies.end(); ++it) {
            if (env->IsSameObject(it->owner, thiz)) {
                line = it->line;
                env->DeleteGlobalRef(it->owner);
                replies.erase(it);
                break;
            }
        }
    }
    return env->NewStringUTF(line.c_str());
}

}  // namespace

extern "C" {

JNIEXPORT jstring JNICALL
Java_com_zennorex_paronnumberauth_MainActivity_result(JNIEnv *env, jobject thiz) {
    return result(env, thiz);
}

JNIEXPORT jint JNICALL
Java_com_zennorex_paronnumberauth_MainActivity_login(JNIEnv *env, jobject thiz, jstring id, jstring pwd) {
    return call(env, thiz, "login", {id, pwd});
}

JNIEXPORT jint JNICALL
Java_com_zennorex_paronnumberauth_MainActivity_authNumber(JNIEnv *env, jobject thiz, jstring id, jstring pwd,
                                                          jstring number) {
    return call(env, thiz, "auth:number", {id, pwd, number});
}

JNIEXPORT jstring JNICALL
Java_com_zennorex_paronnumberauth_MainActivity2_result(JNIEnv *env, jobject thiz) {
    return result(env, thiz);
}

JNIEXPORT jint JNICALL
Java_com_zennorex_paronnumberauth_MainActivity2_login(JNIEnv *env, jobject thiz, jstring id, jstring pwd) {
    return call(env, thiz, "login", {id, pwd});
}

JNIEXPORT jint JNICALL
Java_com_zennorex_paronnumberauth_MainActivity2_authNumber(JNIEnv *env, jobject thiz, jstring id, jstring pwd,
                                                           jstring number) {
    return call(env, thiz, "auth:number", {id, pwd, number});
}

JNIEXPORT jint JNICALL
Java_com_zennorex_paronnumberauth_MainActivity2_member(JNIEnv *env, jobject thiz, jstring id, jstring pwd,
                                                       jstring name, jstring nickName, jstring phoneNumber,
                                                       jstring sex) {
    return call(env, thiz, "member", {id, pwd, name, nickName, phoneNumber, sex});
}

}  // extern "C"
