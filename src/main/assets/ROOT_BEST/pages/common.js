// Shared by the pages: lists of the rows that the Java side sends back through javascript:name(json).
var PAGE_SIZE = 10;

function $(id) {
    return document.getElementById(id);
}

function applySkin() {
    document.body.className = "skin-" + (localStorage.getItem("skin") || "default");
}

function text(value) {
    return value === undefined || value === null ? "" : String(value);
}

function button(label, onclick) {
    var b = document.createElement("button");
    b.textContent = label;
    b.onclick = onclick;
    return b;
}

// Shows rows in the element with that id; each row gets the text of describe(row) and the buttons of actions(row).
function show(id, rows, describe, actions) {
    var box = $(id);
    box.innerHTML = "";
    if (!rows || rows.length === 0) {
        box.textContent = "没有找到";
        return;
    }
    rows.forEach(function (row) {
        var line = document.createElement("div");
        line.className = "row";
        line.appendChild(document.createTextNode(describe(row) + " "));
        (actions ? actions(row) : []).forEach(function (b) {
            line.appendChild(b);
        });
        box.appendChild(line);
    });
}

function person(row) {
    return [text(row.username), row.isleader === "0" ? "[负责人]" : "", text(row.depname), text(row.position),
        text(row.telephone)].filter(Boolean).join(" · ");
}

function callButton(row) {
    return [button("拨打", function () {
        client.callUp(row.telephone);
    })];
}

function showPeople(id, rows) {
    show(id, rows, person, callButton);
}
