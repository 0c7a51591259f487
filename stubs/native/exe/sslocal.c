// Stand-in for the ShadowsocksR local proxy (libsslocal.so, run as a process by runtime.GuardedProcess).
// It takes sslocal's command line, serves the TUN hand-over socket, reports traffic to the stat socket,
// resolves the server host through the DNS socket, writes the connectivity report and runs until stopped.
// It carries no traffic: what comes in on the TUN is counted and dropped.
#include <arpa/inet.h>
#include <errno.h>
#include <poll.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

static volatile sig_atomic_t stopping;
static void on_stop(int sig) { (void) sig; stopping = 1; }

static const char *arg(int argc, char **argv, const char *name) {
    for (int i = 1; i + 1 < argc; i++) if (!strcmp(argv[i], name)) return argv[i + 1];
    return NULL;
}

static int unix_socket(const char *path, int listening) {
    struct sockaddr_un addr = {.sun_family = AF_UNIX};
    if (!path || strlen(path) >= sizeof addr.sun_path) return -1;
    strcpy(addr.sun_path, path);
    int fd = socket(AF_UNIX, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    if (listening) {
        unlink(path);
        if (bind(fd, (struct sockaddr *) &addr, sizeof addr) == 0 && listen(fd, 4) == 0) return fd;
    } else if (connect(fd, (struct sockaddr *) &addr, sizeof addr) == 0) {
        return fd;
    }
    close(fd);
    return -1;
}

static int recv_fd(int sock) {
    char byte, control[CMSG_SPACE(sizeof(int))];
    struct iovec iov = {&byte, 1};
    struct msghdr msg = {.msg_iov = &iov, .msg_iovlen = 1, .msg_control = control, .msg_controllen = sizeof control};
    if (recvmsg(sock, &msg, 0) <= 0) return -1;
    struct cmsghdr *c = CMSG_FIRSTHDR(&msg);
    if (!c || c->cmsg_type != SCM_RIGHTS) return -1;
    int fd;
    memcpy(&fd, CMSG_DATA(c), sizeof fd);
    return fd;
}

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static void write_connectivity(const char *path, const char *url) {
    FILE *f = path ? fopen(path, "w") : NULL;
    if (!f) return;
    fprintf(f, "{\"state\":\"unknown\",");
    if (url) fprintf(f, "\"url\":\"%s\",", url);
    fprintf(f, "\"last_checked_at\":%lld,\"last_error\":\"no traffic carried\",\"consecutive_failures\":0}\n", now_ms());
    fclose(f);
}

// Asks the app's DNS worker for the server's address (A record), as sslocal does before connecting.
static void resolve_server(const char *dns_path, const char *host) {
    struct in_addr numeric;
    if (!host || inet_pton(AF_INET, host, &numeric) == 1) return;
    unsigned char q[512] = {0, 0, 0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0};
    size_t n = 14;
    for (const char *label = host; *label && n < 400;) {
        const char *dot = strchr(label, '.');
        size_t len = dot ? (size_t) (dot - label) : strlen(label);
        q[n++] = (unsigned char) len;
        memcpy(q + n, label, len);
        n += len;
        label += len + (dot ? 1 : 0);
    }
    q[n++] = 0; q[n++] = 0; q[n++] = 1; q[n++] = 0; q[n++] = 1;
    q[0] = (unsigned char) ((n - 2) >> 8);
    q[1] = (unsigned char) (n - 2);
    int fd = unix_socket(dns_path, 0);
    unsigned char answer[2];
    if (fd >= 0 && write(fd, q, n) == (ssize_t) n && read(fd, answer, 2) == 2) {
        fprintf(stderr, "resolved %s: %d bytes\n", host, answer[0] << 8 | answer[1]);
    } else {
        fprintf(stderr, "could not resolve %s\n", host);
    }
    if (fd >= 0) close(fd);
}

int main(int argc, char **argv) {
    const char *tun_path = arg(argc, argv, "--tun-path"), *stat_path = arg(argc, argv, "--stat-path");
    if (!arg(argc, argv, "-c") || !tun_path) {
        fprintf(stderr, "usage: %s -c config --tun-path path [--stat-path path] [--dns-path path] ...\n", argv[0]);
        return 2;
    }
    prctl(PR_SET_PDEATHSIG, SIGTERM); // ends with the app's process, as sslocal does
    signal(SIGTERM, on_stop);
    signal(SIGINT, on_stop);
    signal(SIGPIPE, SIG_IGN);
    int listener = unix_socket(tun_path, 1);
    if (listener < 0) {
        perror("tun socket");
        return 1;
    }
    write_connectivity(arg(argc, argv, "--connectivity-path"), arg(argc, argv, "--url-test"));
    resolve_server(arg(argc, argv, "--dns-path"), arg(argc, argv, "-s"));
    fprintf(stderr, "sslocal stand-in listening on %s\n", tun_path);

    int tun = -1, stat = -1;
    uint64_t counts[2] = {0, 0}; // tx, rx (little-endian on the machines this builds for)
    long long next_report = 0;
    char packet[65536];
    while (!stopping) {
        struct pollfd fds[2] = {{listener, POLLIN, 0}, {tun, POLLIN, 0}};
        if (poll(fds, tun >= 0 ? 2 : 1, 200) < 0 && errno != EINTR) break;
        if (fds[0].revents & POLLIN) {
            int client = accept(listener, NULL, NULL);
            int fd = client >= 0 ? recv_fd(client) : -1;
            if (fd >= 0) {
                if (tun >= 0) close(tun);
                tun = fd;
                fprintf(stderr, "got TUN descriptor %d\n", fd);
            }
            if (client >= 0) close(client);
        }
        if (tun >= 0 && (fds[1].revents & POLLIN)) {
            ssize_t n = read(tun, packet, sizeof packet);
            if (n > 0) counts[0] += (uint64_t) n;
        }
        if (stat_path && now_ms() >= next_report) {
            next_report = now_ms() + 1000;
            if (stat < 0) stat = unix_socket(stat_path, 0);
            if (stat >= 0 && write(stat, counts, sizeof counts) != sizeof counts) {
                close(stat);
                stat = -1;
            }
        }
    }
    unlink(tun_path);
    fprintf(stderr, "sslocal stand-in stopped\n");
    return 0;
}
