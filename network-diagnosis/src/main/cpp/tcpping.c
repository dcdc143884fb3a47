/* tcpping: the time of maxTimes TCP connects to ip:port, interval ms apart. */
#include "diag.h"

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* Returns 0 with the connect time in *rtt, or -errno. */
static int connect_once(const task_t *t, const struct sockaddr_storage *addr, socklen_t len, double *rtt) {
    int fd = socket(addr->ss_family, SOCK_STREAM | SOCK_CLOEXEC, IPPROTO_TCP);
    if (fd < 0) {
        return -errno;
    }
    bind_network(fd, t->net_id);
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    int err = 0;
    double start = now_ms();
    if (connect(fd, (const struct sockaddr *) addr, len) != 0) {
        err = errno;
        if (err == EINPROGRESS) {
            socklen_t err_len = sizeof(err);
            if (wait_fd(fd, POLLOUT, start + t->timeout) == 0) {
                err = ETIMEDOUT;
            } else {
                getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &err_len);
            }
        }
    }
    *rtt = now_ms() - start;
    close(fd);
    return -err;
}

void run_tcpping(task_t *t, json_t *out) {
    struct sockaddr_storage addr;
    socklen_t addr_len;
    char ip[INET6_ADDRSTRLEN] = "";
    int count = t->max_times > 0 ? t->max_times : 1;

    result_head(out, "tcpping", t);
    json_int(out, "port", t->port);
    if (resolve(t->domain, t->prefer, &addr, &addr_len, ip, sizeof(ip)) != 0) {
        result_error(out, DIAG_ERR_RESOLVE, "resolve failed");
        return;
    }
    json_str(out, "host_ip", ip);
    set_port(&addr, t->port);

    double *rtt = malloc(sizeof(double) * (size_t) count);
    int last_err = 0;
    for (int i = 0; i < count; ++i) {
        int err = connect_once(t, &addr, addr_len, &rtt[i]);
        if (err != 0) {
            rtt[i] = -1;
            last_err = err;
        }
        if (i + 1 < count) {
            sleep_ms(t->interval);
        }
    }
    if (result_stats(out, rtt, count) == 0) {
        result_error(out, last_err, strerror(-last_err));
    }
    free(rtt);
}
