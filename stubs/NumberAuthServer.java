// Stand-in for the number-auth server, the outside server that commands the kiosk screens; it is
// not this project's code. It keeps members in memory and answers native-lib's one-line requests
// (verb and fields split by tabs) with one reply line, on 127.0.0.1:<port>:
//   member <id> <pwd> <name> <nickName> <phoneNumber> <sex>  member:success | member:id:exist | member:nickName:exist
//   login <id> <pwd>                                         login:success | login:fail
//   auth:number <id> <pwd> <number>                          auth:number:success | auth:number:fail
// A number passes only for a member with that password and only when a screen shows it: the codes
// that the screens show are given at the start.
// Usage: java stubs/NumberAuthServer.java <port> <code>...
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NumberAuthServer {
    record Member(String pwd, String name, String nickName, String phoneNumber, String sex) {}

    final Map<String, Member> members = new HashMap<>();
    final List<String> codes;

    NumberAuthServer(List<String> codes) {
        this.codes = codes;
    }

    boolean known(String id, String pwd) {
        Member member = members.get(id);
        return member != null && member.pwd().equals(pwd);
    }

    String answer(String request) {
        String[] f = request.split("\t", -1);
        switch (f[0]) {
            case "member":
                if (f.length != 7) return "member:fail";
                if (members.containsKey(f[1])) return "member:id:exist";
                for (Member member : members.values()) {
                    if (member.nickName().equals(f[4])) return "member:nickName:exist";
                }
                members.put(f[1], new Member(f[2], f[3], f[4], f[5], f[6]));
                return "member:success";
            case "login":
                return f.length == 3 && known(f[1], f[2]) ? "login:success" : "login:fail";
            case "auth:number":
                return f.length == 4 && known(f[1], f[2]) && codes.contains(f[3]) ? "auth:number:success" : "auth:number:fail";
            default:
                return f[0] + ":fail";
        }
    }

    public static void main(String[] args) throws IOException {
        NumberAuthServer server = new NumberAuthServer(Arrays.asList(args).subList(1, args.length));
        try (ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("number-auth stand-in on " + listener.getLocalSocketAddress() + ", screen codes " + server.codes);
            while (true) {
                try (Socket client = listener.accept()) {
                    client.setSoTimeout(5000);
                    String request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    if (request != null) {
                        client.getOutputStream().write((server.answer(request) + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    System.out.println("number-auth stand-in: " + e);
                }
            }
        }
    }
}
