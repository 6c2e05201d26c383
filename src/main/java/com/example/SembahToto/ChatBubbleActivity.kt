package com.example.SembahToto

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

// Dibuka dari notifikasi atau bubble: tampilkan judul dan pesan push
class ChatBubbleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_bubble)

        findViewById<TextView>(R.id.title).text = intent.getStringExtra("title")
        findViewById<TextView>(R.id.message).text = intent.getStringExtra("message")
    }
}
