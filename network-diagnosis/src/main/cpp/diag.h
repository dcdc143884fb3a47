/* Shared declarations of the SDK's native probes (libalinetworkdiagnosis). */
#ifndef ALI_NETWORK_DIAGNOSIS_DIAG_H
#define ALI_NETWORK_DIAGNOSIS_DIAG_H

#include <stddef.h>
#include <sys/socket.h>

/* errCode of a failed task: -errno for a system error, or one of these. */
#define DIAG_ERR_RESOLVE (-10001)

/* DetectConfig.PROTOCOL_PREFER ordinals. */
#define PREFER_V4 0
#define PREFER_V6 1
#define ONLY_V4 2
#define ONLY_V6 3

/* A growing JSON text. */
typedef struct {
    char *buf;
    size_t len;
    size_t cap;
    int first; /* no member written yet in the open object or array */
} json_t;

void json_init(json_t *j);
void json_free(json_t *j);
void json_open(json_t *j, const char *key, char bracket);  /* key NULL inside an array */
void json_close(json_t *j, char bracket);
void json_str(json_t *j, const char *key, const char *value);
void json_int(json_t *j, const char *key, long long value);
void json_num(json_t *j, const char *key, double value);

/* One started native task; each probe reads the fields of its kind. */
typedef struct task task_t;
struct task {
    char *key;
    char *task_id;
    char *interface;  /* connection type string from Java */
    char *domain;
    char *extra;      /* dns: name server; udp: payload (hex) */
    char *type;       /* dns record type */
    long long net_id; /* -1: the default network */
    int size, max_times, timeout, interval, prefer, port;
    int protocol, max_ttl, max_paths, switch_src_port, ex_type;
    void (*run)(task_t *t, json_t *out);
};

/* Writes method, domain, interface (the members every result starts with). */
void result_head(json_t *out, const char *method, const task_t *t);
/* Writes errCode and errMsg. */
void result_error(json_t *out, int code, const char *msg);

/* Statistics of n probes; rtt < 0 is a lost probe. Writes count, loss, min, max, avg, stddev. */
int result_stats(json_t *out, const double *rtt, int n);

/* getaddrinfo with the family that prefer asks for; 0 or DIAG_ERR_RESOLVE. */
int resolve(const char *host, int prefer, struct sockaddr_storage *addr, socklen_t *len,
            char *ip, size_t ip_len);
void set_port(struct sockaddr_storage *addr, int port);
/* Binds the socket to the task's network where the platform can. */
void bind_network(int fd, long long net_id);
double now_ms(void);
/* Waits for events on fd up to deadline (now_ms clock); returns poll's revents or 0. */
int wait_fd(int fd, short events, double deadline);
void sleep_ms(int ms);

void dlog(const char *fmt, ...);

/* ICMP echo, shared by ping and mtr. A ping socket (SOCK_DGRAM) first, else a raw one. */
int icmp_open(int family, int *raw);
/* Builds an echo request of size payload bytes into pkt; returns its length. */
size_t icmp_echo(unsigned char *pkt, int family, int id, int seq, int size);
/* Whether buf is the echo reply to (id, seq); a ping socket's id is the kernel's. */
int icmp_is_reply(const unsigned char *buf, size_t n, int family, int raw, int id, int seq);

void run_ping(task_t *t, json_t *out);
void run_tcpping(task_t *t, json_t *out);
void run_mtr(task_t *t, json_t *out);
void run_dns(task_t *t, json_t *out);
void run_udp(task_t *t, json_t *out);

#endif
